/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Organisations answer from the store: the tree is that of the "bos_orgviewdata" records of tree type "01". */
public class OrgServiceHelper {
    /** The bos_org check box that marks an organisation function ("bos_org_bizfunc": number, property). */
    public static String getOrgBizPro(String orgFunc) {
        DynamicObject function = QueryServiceHelper.queryOne("bos_org_bizfunc", "property", new QFilter[] {new QFilter("number", "=", orgFunc)});
        return function == null ? null : function.getString("property");
    }

    public static List<Long> getAllSubordinateOrgs(long orgId, boolean includeSelf) {
        List<DynamicObject> links = QueryServiceHelper.query("bos_orgviewdata",
                "entryentity.forgid.id, entryentity.fparentid.id", new QFilter[] {new QFilter("ftreetype", "=", "01")});
        List<Long> found = new ArrayList<>();
        if (includeSelf) {
            found.add(orgId);
        }
        List<Long> parents = new ArrayList<>();
        parents.add(orgId);
        while (!parents.isEmpty()) {
            Long parent = parents.remove(0);
            for (DynamicObject link : links) {
                long child = link.getLong("entryentity.forgid.id");
                if (link.getLong("entryentity.fparentid.id") == parent && !found.contains(child) && child != orgId) {
                    found.add(child);
                    parents.add(child);
                }
            }
        }
        return found;
    }
}
