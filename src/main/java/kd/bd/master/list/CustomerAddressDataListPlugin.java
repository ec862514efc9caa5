/*
 * Restricts every query of this list to rows whose iscustomeradd field equals "1".
 */
package kd.bd.master.list;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class CustomerAddressDataListPlugin extends AbstractListPlugin {
   public void setFilter(SetFilterEvent e) {
      e.getQFilters().add(new QFilter("iscustomeradd", "=", "1"));
   }
}
