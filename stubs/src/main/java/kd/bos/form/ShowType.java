/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NewWindow, Floating, InContainer, NonModal
}
