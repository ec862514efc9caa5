/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.orm.DataStore;

/**
 * A push of source records to a target entity under a conversion rule: each target takes its
 * source as "masterid" and the push's default organisation, else the source's, as "createorg";
 * the rule's plug-ins see each step, and an exception from one stops the push (stand-in only).
 */
public class ConvertRunner {
    public static List<DynamicObject> push(String sourceEntity, String targetEntity, List<String> pluginClasses, OperateOption option, Object[] sourcePks) {
        MainEntityType target = EntityMetadataCache.getDataEntityType(targetEntity);
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (String className : pluginClasses) {
            try {
                AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.init(target, option);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        PushArgs args = new PushArgs();
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.initVariable(new InitVariableEventArgs(args));
        }
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.beforeGetSourceData(new BeforeGetSourceDataEventArgs());
        }
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        List<DynamicObject> created = new ArrayList<>();
        for (Object pk : sourcePks) {
            DynamicObject record = new DynamicObject(target);
            DynamicObject source = DataStore.load(sourceEntity, pk);
            record.set("masterid", source);
            record.set("createorg", args.getDefOrgId() == null ? source.get("createorg") : DataStore.load("bos_org", args.getDefOrgId()));
            targets.add(new ExtendedDataEntity(record));
            created.add(record);
        }
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterConvert(new AfterConvertEventArgs(targets));
        }
        for (DynamicObject record : created) {
            DataStore.save(record);
        }
        return created;
    }
}
