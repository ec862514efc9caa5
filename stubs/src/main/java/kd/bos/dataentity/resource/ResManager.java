/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.dataentity.resource;

/** Texts are not translated here: the given text is returned, with its arguments filled in. */
public class ResManager {
    public static String loadKDString(String text, String id, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
