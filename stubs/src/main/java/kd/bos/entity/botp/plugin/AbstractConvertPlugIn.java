/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;

/** A plug-in of a conversion rule: it sees the target type and the operation's option. */
public abstract class AbstractConvertPlugIn {
    private MainEntityType tgtMainType;
    private OperateOption option;

    /** Joins the plug-in to a conversion (stand-in only). */
    public void init(MainEntityType tgtMainType, OperateOption option) {
        this.tgtMainType = tgtMainType;
        this.option = option;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public OperateOption getOption() {
        return option;
    }

    public void initVariable(InitVariableEventArgs e) {
    }

    public void beforeGetSourceData(BeforeGetSourceDataEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
