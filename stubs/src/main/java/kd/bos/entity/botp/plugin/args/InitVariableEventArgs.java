/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.botp.runtime.ConvertArgs;

public class InitVariableEventArgs {
    private final ConvertArgs convertArgs;

    public InitVariableEventArgs(ConvertArgs convertArgs) {
        this.convertArgs = convertArgs;
    }

    public ConvertArgs getConvertArgs() {
        return convertArgs;
    }
}
