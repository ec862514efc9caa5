/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Permissions answer from the store: a "perm_userperm" record grants a user ("user") a permission
 * item ("permitem") on an entity ("entity") in an organisation ("org"); organisation 0 stands for
 * all organisations.
 */
public class PermissionServiceHelper {
    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entityNum, String permItem) {
        boolean granted = QueryServiceHelper.exists("perm_userperm", new QFilter[] {new QFilter("user", "=", userId),
                new QFilter("org", "=", orgId), new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItem)});
        return granted ? 1 : 0;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItem) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : QueryServiceHelper.query("perm_userperm", "org", new QFilter[] {new QFilter("user", "=", userId),
                new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItem)})) {
            orgs.add(grant.getLong("org"));
        }
        return new HasPermOrgResult(orgs.contains(0L), orgs);
    }
}
