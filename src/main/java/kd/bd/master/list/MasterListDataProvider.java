/*
 * Base data list provider that reports only primary keys when all rows are selected and forces
 * default ordering off; the count methods just delegate.
 */
package kd.bd.master.list;

import kd.bos.bd.provider.BaseDataListProvider;
import kd.bos.form.IFormView;

public class MasterListDataProvider extends BaseDataListProvider {

	public MasterListDataProvider(String entityName, Long orgID, IFormView view) {
		super(entityName, orgID, view);
	}

	@Override
	protected boolean isOnlyPK4SelectedAllRows() {
		return true;
	}

	/**
	 * The argument is ignored; false is always passed to the superclass.
	 */
	public void setDefaultOrder(boolean b) {
		super.setDefaultOrder(false);
	}

	public int getBillDataCount() {

		return super.getBillDataCount();
	}

	@Override
	public int getRealCount() {
		return super.getRealCount();
	}

}
