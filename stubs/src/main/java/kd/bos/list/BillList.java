/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.list;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

/** The list's grid: its entity and the rows the user selected. */
public class BillList extends Control {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final FilterParameter filterParameter = new FilterParameter();

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    public void refresh() {
        ((kd.bos.mvc.list.ListView) getView()).refresh();
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(getView().getEntityId());
    }

    /** The user selects rows by their keys (stand-in trigger). */
    public void select(Object... primaryKeys) {
        selectedRows.clear();
        for (Object primaryKey : primaryKeys) {
            selectedRows.add(new ListSelectedRow(primaryKey));
        }
    }
}
