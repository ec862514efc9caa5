/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.lang;

/** A user's language; its name is the locale id that name rows are stored under. */
public enum Lang {
    zh_CN
}
