/*
 * Restricts the supplier extension list to rows whose issupplieradd flag equals "1"; the
 * superclass setFilter is not called.
 */
package kd.bd.master.list;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 *  供应商扩展档案
 */
public class SupplierAddressDataListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(new QFilter("issupplieradd","=","1"));
    }
}
