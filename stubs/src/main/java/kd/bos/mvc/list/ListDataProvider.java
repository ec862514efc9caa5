/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Reads a page of the list's entity from the store, with the list's filters. */
public class ListDataProvider implements IListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private final QueryResult queryResult = new QueryResult();

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> found = DataStore.find(entityId, qFilters.toArray(new QFilter[0]), null);
        DynamicObjectCollection page = new DynamicObjectCollection();
        for (int i = start; i < found.size() && i < start + limit; i++) {
            page.add(found.get(i));
        }
        queryResult.setDataCount(found.size());
        queryResult.setCollection(page);
        return page;
    }

    @Override
    public int getDataCount() {
        return queryResult.getDataCount();
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    @Override
    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getEntityId() {
        return entityId;
    }

    @Override
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }
}
