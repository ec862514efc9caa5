/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.form.field;

/** The F7 field of a user. */
public class UserEdit extends BasedataEdit {
}
