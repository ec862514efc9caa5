/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}
