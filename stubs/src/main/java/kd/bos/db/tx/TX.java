/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.db.tx;

public class TX {
    public static TXHandle required(String name) {
        return new TXHandle();
    }
}
