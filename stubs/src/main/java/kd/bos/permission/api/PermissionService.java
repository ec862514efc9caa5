/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.permission.api;

import java.util.List;

import kd.bos.orm.query.QFilter;

/** Data rules: none are kept here, so no rule narrows a list. */
public class PermissionService {
    public QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItem, List<Long> orgIds) {
        return null;
    }
}
