/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public interface IBaseDataCtrlPlugin {
    QFilter getExtendOrgQFilter();
}
