/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.trace;

/** Tracing is not kept here. */
public class Tracer {
    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
