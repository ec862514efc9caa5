/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.bd.provider;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/** The list data of a base-data entity as an organisation may use it. */
public class BaseDataListProvider extends ListDataProvider {
    private final String entityName;
    private final Long orgId;
    private final IFormView view;
    private boolean defaultOrder = true;

    public BaseDataListProvider(String entityName, Long orgId, IFormView view) {
        this.entityName = entityName;
        this.orgId = orgId;
        this.view = view;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        if (orgId != null && orgId != 0L) {
            List<QFilter> filters = new ArrayList<>(getQFilters());
            filters.add(BaseDataServiceHelper.getBaseDataFilter(entityName, orgId));
            setQFilters(filters);
        }
        return super.getData(start, limit);
    }

    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }

    public void setDefaultOrder(boolean defaultOrder) {
        this.defaultOrder = defaultOrder;
    }

    public boolean isDefaultOrder() {
        return defaultOrder;
    }

    public int getBillDataCount() {
        return getDataCount();
    }

    public int getRealCount() {
        return getDataCount();
    }

    public IFormView getView() {
        return view;
    }
}
