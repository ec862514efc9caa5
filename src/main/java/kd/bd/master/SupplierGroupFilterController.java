/*
 * Builds the base data core filter by calling the inherited group filter for the bd_supplier
 * entity.
 */
package kd.bd.master;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public class SupplierGroupFilterController extends BaseGroupFilterController
{
  private static final long serialVersionUID = 1L;

  public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
    getGroupFilter(event, "bd_supplier");
  }
}
