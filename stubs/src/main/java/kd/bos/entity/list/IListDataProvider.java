/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public interface IListDataProvider {
    DynamicObjectCollection getData(int start, int limit);

    int getDataCount();

    /** The list's entity and filters, set by the list before it asks for data (stand-in only). */
    void setEntityId(String entityId);

    void setQFilters(List<QFilter> qFilters);
}
