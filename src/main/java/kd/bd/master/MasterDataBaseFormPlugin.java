package kd.bd.master;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bd.master.helper.AddressHelper;
import kd.bd.master.helper.GroupStandardHelper;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * 客户、供应商编辑界面插件基类：页签与页签工具栏、地址分录
 */
public abstract class MasterDataBaseFormPlugin extends AbstractBasePlugIn
		implements BeforeF7SelectListener, TabSelectListener, HyperLinkClickListener {

	/**
	 * 主数据实体标识
	 */
	public abstract String getType();

	/**
	 * The tab's page toolbars reach itemClick, and page changes reach tabSelected.
	 */
	@Override
	public void registerListener(EventObject e) {
		// Base listeners are registered first; toolbar clicks on the tabap pages then reach this
		// plugin.
		super.registerListener(e);
		this.addItemClickListeners("tabap");
		Tab tab = this.getControl("tabap");
		// A form without a tabap control gets no tab selection listener and does not fail.
		if (tab != null) {
			tab.addTabSelectListener(this);
		}
	}

	/**
	 * Does nothing here; a subclass overrides it to filter its own F7 fields.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
	}

	@Override
	public void tabSelected(TabSelectEvent event) {
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
	}

	/**
	 * A stored record shows its classification and, where the form has an address entry, its
	 * addresses, as stored and not as changes.
	 */
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		IDataModel model = this.getModel();
		GroupStandardHelper.setGroupStandard(model.getDataEntity().getPkValue(), null, null, model, this.getView(), this.getType());
		if (model.getDataEntityType().getProperties().containsKey("entry_address")) {
			// Filling inside beginInit/endInit keeps the address rows from counting as user edits.
			model.beginInit();
			AddressHelper.loadAddress(model, this.getType());
			model.endInit();
		}
		// This runs last, after both fills, so opening a record never leaves it flagged as
		// changed.
		model.setDataChanged(false);
	}

	/**
	 * When the address form closes, the address entry shows the addresses as stored.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// These action ids come from the close callbacks set in AddressHelper.addressOperate.
		// Other callbacks only reach super.
		if ("customeraddress".equals(e.getActionId()) || "supplieraddress".equals(e.getActionId())) {
			AddressHelper.loadAddress(this.getModel(), this.getType());
		}
	}

	/**
	 * Hides the rows of an entry whose flag field is set, such as deleted contacts.
	 */
	protected void addEntryGridFilter(String entryKey, String flagField) {
		// A form without this entry grid is left as it is.
		EntryGrid grid = this.getControl(entryKey);
		if (grid == null) {
			return;
		}
		DynamicObjectCollection rows = this.getModel().getEntryEntity(entryKey);
		List<Integer> hidden = new ArrayList<>();
		// Collects the zero-based indexes of flagged rows. With none flagged, hideRows gets an
		// empty array.
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).getBoolean(flagField)) {
				hidden.add(i);
			}
		}
		grid.hideRows(hidden.stream().mapToInt(Integer::intValue).toArray());
	}
}
