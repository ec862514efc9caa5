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

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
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
