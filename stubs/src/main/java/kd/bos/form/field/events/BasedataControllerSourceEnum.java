/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.form.field.events;

/** Where a base-data lookup comes from: a fuzzy search typed in the field, or the F7 list. */
public enum BasedataControllerSourceEnum {
    FUZZY, LIST
}
