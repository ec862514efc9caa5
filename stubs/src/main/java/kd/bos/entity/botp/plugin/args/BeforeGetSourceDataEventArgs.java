/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity.botp.plugin.args;

public class BeforeGetSourceDataEventArgs {
}
