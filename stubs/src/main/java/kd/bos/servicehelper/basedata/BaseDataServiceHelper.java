/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Base-data control answers from the store: a "bd_ctrlstrategy" record per base-data entity
 * ("entity") holds its control view ("ctrlview", a bos_org_viewschema) and its control strategy
 * ("ctrlstrategy").
 */
public class BaseDataServiceHelper {
    /**
     * The records an organisation may use: those created by it or by its superiors in the entity's
     * control view.
     */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        DynamicObject ctrlview = getCtrlview(entityNumber);
        List<Long> orgs = new ArrayList<>();
        orgs.add(orgId);
        if (ctrlview != null) {
            for (DynamicObject structure : QueryServiceHelper.query("bos_org_structure", "longnumber",
                    new QFilter[] {new QFilter("org", "=", orgId), new QFilter("view.id", "=", ctrlview.getPkValue())})) {
                for (DynamicObject org : QueryServiceHelper.query("bos_org", "id",
                        new QFilter[] {new QFilter("number", "in", Arrays.asList(structure.getString("longnumber").split("!")))})) {
                    orgs.add(org.getLong("id"));
                }
            }
        }
        return new QFilter("createorg", "in", orgs);
    }

    /** The control strategy ("1" to "6") of an entity's records created by an organisation. */
    public static String getBdCtrlStrgy(String entityNumber, String createOrgId) {
        DynamicObject strategy = BusinessDataServiceHelper.loadSingle("bd_ctrlstrategy", "ctrlstrategy",
                new QFilter[] {new QFilter("entity", "=", entityNumber)});
        return strategy == null ? null : strategy.getString("ctrlstrategy");
    }

    /** The organisation function of an entity's use organisations ("useorgfunc" of its bd_ctrlstrategy). */
    public static String getUseOrgFunc(String entityNumber) {
        DynamicObject strategy = BusinessDataServiceHelper.loadSingle("bd_ctrlstrategy", "useorgfunc",
                new QFilter[] {new QFilter("entity", "=", entityNumber)});
        return strategy == null ? null : strategy.getString("useorgfunc");
    }

    /** No base-data control plug-in is registered here. */
    public static IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entityNumber) {
        return null;
    }

    public static DynamicObject getCtrlview(String entityNumber) {
        DynamicObject strategy = BusinessDataServiceHelper.loadSingle("bd_ctrlstrategy", "ctrlview",
                new QFilter[] {new QFilter("entity", "=", entityNumber)});
        return strategy == null ? null : strategy.getDynamicObject("ctrlview");
    }
}
