/*
 * Runs the material batch-copy bill form. It fills header defaults when a bill is created or
 * copied, and keeps each entry row's template material in step with its base unit, type and group.
 * It also narrows the organization and template pickers. The copy-line toolbar item checks that
 * exactly one template row is selected and opens the bd_insertentry floating dialog with a close
 * callback; closedCallBack then reads the returned count and adds that many rows copying the
 * selected row's unit, type, group and template. The chosen proposer is stored in the page cache
 * and drives both the organization default and its picker filter. Save and submit are cancelled
 * while any of the listed material models uses the new control-strategy model.
 */
package kd.bd.master.bill;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bd.master.helper.TemplateMaterialHelper;
import kd.bd.master.util.FormShowParameterUtil;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class MaterialReleaseBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	/**
	 * 操作标识:关联复制行
	 */
	private static final String OP_COPYLINE = "copyline";
	/**
	 * 标识：工具栏控件标识
	 */
	private static final String ADVCONTOOLBARAP = "advcontoolbarap";
	private static final String TBMAIN = "tbmain";
	/**
	 * 控件标识：定制属性按钮
	 */
	private static final String BTN_CONFIGPROPERTIES = "configproperties";

	/**
	 * Both toolbars route their items to itemClick, and beforeF7Select is attached to the org and
	 * templatematerial pickers.
	 */
	public void registerListener(EventObject e) {
		this.addItemClickListeners( new String[] { ADVCONTOOLBARAP, TBMAIN });
		BasedataEdit orgEdit = (BasedataEdit) this.getControl("org");
		orgEdit.addBeforeF7SelectListener(this);
		BasedataEdit templatematerial = (BasedataEdit) this.getControl("templatematerial");
		templatematerial.addBeforeF7SelectListener(this);
	}

	/**
	 * Seeds a new bill with the creation org from the opener's page cache, the current filing date
	 * and the proposer from this page's cache, then locks the template cell on every row already
	 * present.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The opener is found by its page id without running its plugins; when no parent view
		// comes back, createorg keeps its default.
		IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
		if (parentView != null) {
			IPageCache parentPageCache = parentView.getService(IPageCache.class);
			if (parentPageCache.get("createOrg") != null) {
				String useOrg = parentPageCache.get("createOrg");
				this.getModel().setValue("createorg", useOrg);
			}
		}
		this.getModel().setValue("filingdate", new Date());
        DynamicObjectCollection materialReleaseBillEntryList = (DynamicObjectCollection) this.getModel().getValue("billentry");
        int entrySize = materialReleaseBillEntryList.size();
        IPageCache pageCache = getView().getService(IPageCache.class);
        // This is the id that propertyChanged stored when a proposer was picked earlier on this
        // page; if the cache holds nothing, proposer is left as it is.
        String userId = pageCache.get("proposer");
        if (!StringUtils.isEmpty(userId)) {
        	this.getModel().setValue("proposer", userId);
		}
        // Rows start with the template locked; the templatematerial branch of propertyChanged
        // enables the cell again once a template value is set on that row.
        for(int i = 0;i < entrySize;i++) {
        	this.getView().setEnable(false, i, new String[] { "templatematerial" });
        }
	}

	/**
	 * Handles three cases: row attributes that select a template, the template itself, and the
	 * header proposer.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		Object newValue = null;
		ChangeData cd = null;
		if ("baseunit".equals(propName) || "materialtype".equals(propName)
				|| "group".equals(propName)) {
			DynamicObject tempMaterial = null;
			for (int i = 0; i < valueSet.length; i++) {
				newValue = valueSet[i].getNewValue();
				int rowIndex = valueSet[i].getRowIndex();
				// Whatever template the helper resolves for this row replaces the current one, and
				// a null result clears it, so changing unit, type or group never leaves an earlier
				// template behind.
				tempMaterial = TemplateMaterialHelper.getTemplateMaterial(this.getModel(),this.getView(), newValue, rowIndex,
						valueSet[i]);
				this.getModel().setValue("templatematerial",
						(tempMaterial == null) ? null : tempMaterial.getPkValue(), rowIndex);
			}
		} else if ("templatematerial".equals(propName)) {
			for (int i = 0; i < valueSet.length; i++) {
				int rowIndex = valueSet[i].getRowIndex();
				// Choosing a template marks the row as a template row, which is what the copy-line
				// action later requires; clearing it removes the mark.
				this.getModel().setValue("istempmaterial", valueSet[i].getNewValue() != null, rowIndex);
				// The cell is enabled even when the new template value is null.
				this.getView().setEnable(true, rowIndex,
						new String[] { "templatematerial" });
			}
		} else if ("proposer".equals(propName)) {
			// Only the first change is read, because proposer is set as a header value without a
			// row index.
			cd = valueSet[0];
			DynamicObject user = (DynamicObject) cd.getNewValue();
			if (user == null) {
				return;
			}
			// The full user record is loaded so that its entryentity rows, each of which may carry
			// a dpt, can be read.
			DynamicObject userAll = BusinessDataServiceHelper.loadSingleFromCache(user.getPkValue(),
					user.getDynamicObjectType().getName());
			IPageCache pageCache = getView().getService(IPageCache.class);
			// afterCreateNewData reads this entry when the page creates new data again.
			pageCache.put("proposer", userAll.getString("id"));
			DynamicObjectCollection entryentitys = userAll.getDynamicObjectCollection("entryentity");
			// A user with no department rows clears the org.
			if (entryentitys == null || entryentitys.size() <= 0) {
				this.getModel().setValue("org", null);
				return;
			}
			DynamicObject dpt = null;
			// The first row that has a dpt sets the org; if no row has one, org keeps its previous
			// value.
			for (DynamicObject en : entryentitys) {
				dpt = en.getDynamicObject("dpt");
				if (dpt != null) {
					this.getModel().setValue("org", dpt.getPkValue());
					return;
				}
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		EntryGrid grid = (EntryGrid) this.getView().getControl("billentry");
		// Selected rows are read for every item, though only copy-line uses them.
		int rows[] = grid.getEntryState().getSelectedRows();	
		if (OP_COPYLINE.equals(key)) {
			// Exactly one row must be selected, because the dialog's count is applied to a single
			// source row.
			if (rows.length != 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择一条数据。", "MaterialReleaseBillPlugin_0", "bd-master-formplugin", new Object[0]));
				return;
			}
			DynamicObjectCollection billentry = grid.getModel().getEntryEntity("billentry");
			if (billentry != null && billentry.size() > 0) {
				// Only a row flagged istempmaterial may be copied; an empty entry collection skips
				// this check and goes straight to the dialog.
				if(!billentry.get(rows[0]).getBoolean("istempmaterial")) {
					this.getView().showTipNotification(
							ResManager.loadKDString("非模版物料，不允许做关联复制行操作。", "MaterialReleaseBillPlugin_1", "bd-master-formplugin", new Object[0]));
					return;
				}
			}
			// closedCallBack matches this action id to recognise the dialog's return.
			FormShowParameter fsp = FormShowParameterUtil.getDynamicForm("bd_insertentry", null,new CloseCallBack(this, "bd_insertentry"), ShowType.Floating, "");
			this.getView().showForm(fsp);
		}
		if (BTN_CONFIGPROPERTIES.equals(key)) {
			configproperties();
		}
	}

	/**
	 * Opens the bd_propertiesconfig list in a new main tab.
	 */
	private void configproperties() {
		ListShowParameter lsp = FormShowParameterUtil.getListShowParameter("bd_propertiesconfig", "bos_list",ShowType.MainNewTabPage, "_toolbar_");
		this.getView().showForm(lsp);
	}

	/**
	 * Runs when any dialog opened with a callback to this plugin closes.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionKey = closedCallBackEvent.getActionId();
		Map<String, Integer> dataMap = (Map<String, Integer>) closedCallBackEvent.getReturnData();
		EntryGrid grid = (EntryGrid) this.getView().getControl("billentry");
		// Nothing is added unless the dialog returned a positive integerfield; a cancelled dialog
		// or a count of zero leaves the entry unchanged.
		if (dataMap != null && dataMap.size() > 0 && dataMap.get("integerfield") != null
				&& dataMap.get("integerfield") > 0) {
			if ("bd_insertentry".equals(actionKey)) {
				// The source row is the one selected at close time; it is read again here rather
				// than kept from the click.
				int[] rows = grid.getEntryState().getSelectedRows();
				DynamicObjectCollection billentry = grid.getModel().getEntryEntity("billentry");
				DynamicObject billEntryObject = billentry.get(rows[0]);
				AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
				// All copies are created between beginInit and endInit, and only then is billentry
				// redrawn.
				model.beginInit();
				// Field order fixes the array indexes used below: 0 applynumber, 1 materialname, 2
				// baseunit, 3 materialtype, 4 group, 5 templatematerial, 6 istempmaterial; indexes
				// 0 and 1 stay null, so the apply number and name are not copied.
				TableValueSetter vs = new TableValueSetter(new String[0]);
				vs.addField("applynumber", new Object[0]);
				vs.addField("materialname", new Object[0]);
				vs.addField("baseunit", new Object[0]);
				vs.addField("materialtype", new Object[0]);
				vs.addField("group", new Object[0]);
				vs.addField("templatematerial", new Object[0]);
				vs.addField("istempmaterial", new Object[0]);
				// One row is built per requested copy; for example, a count of 3 runs i = 2, 1, 0
				// and adds three identical rows.
				for (int i = dataMap.get("integerfield") - 1; i >= 0; i--) {
					Object[] value = new Object[vs.getFields().size()];
					DynamicObject baseunit = billEntryObject.getDynamicObject("baseunit");
					// A missing reference on the source row is written as 0 in place of a primary
					// key.
					value[2] = (baseunit == null) ? 0 : baseunit.getPkValue();
					value[3] = billEntryObject.get("materialtype");
					DynamicObject group = billEntryObject.getDynamicObject("group");
					value[4] = (group == null) ? 0 : group.getPkValue();
					DynamicObject templatematerial = billEntryObject.getDynamicObject("templatematerial");
					value[5] = (templatematerial == null) ? 0 : templatematerial.getPkValue();
					// Copies start with istempmaterial false, so the copy-line check rejects them
					// unless the flag is set again.
					value[6] = false;
					vs.addRow(value);
				}
				model.batchCreateNewEntryRow("billentry", vs);
				model.endInit();
				this.getView().updateView("billentry");
			}
		}
	}

	/**
	 * Sets list filters on the org and templatematerial pickers before they open; other fields are
	 * not touched.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String fieldKey = event.getProperty().getName();
		if ("org".equals(fieldKey)) {
			// Without a proposer, the org list is not filtered.
			DynamicObject user = (DynamicObject) this.getModel().getValue("proposer");
			if (user == null) {
				return;
			}
			DynamicObject userAll = BusinessDataServiceHelper.loadSingleFromCache(user.getPkValue(),
					user.getDynamicObjectType().getName());
			DynamicObjectCollection entryentitys = userAll.getDynamicObjectCollection("entryentity");
			List<Long> ids = new ArrayList<>();
			if (entryentitys != null && entryentitys.size() > 0) {
				for (DynamicObject en : entryentitys) {
					DynamicObject dpt = en.getDynamicObject("dpt");
					if (dpt != null) {
						ids.add(dpt.getLong("id"));
					}
				}
			} else {
				// A user with no department rows filters on id 0 alone.
				ids.add(0L);
			}
			// Only the proposer's departments are offered; for example, rows with dpt ids 10 and
			// 20 give id in (10, 20).
			QFilter qf1 = new QFilter("id", "in", ids);
			List<QFilter> qfs = new ArrayList<QFilter>();
			qfs.add(qf1);
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			showParameter.getListFilterParameter().setQFilters(qfs);
		} else if ("templatematerial".equals(fieldKey)) {
			// Templates must share the bill's control strategy and have status C; the current
			// row's type and unit narrow the list further only when they are set.
			String ctrlstrategy = (String) this.getModel().getValue("ctrlstrategy");
			QFilter qf1 = new QFilter("ctrlstrategy", "=", ctrlstrategy);
			QFilter qf2 = new QFilter("status", "=", "C");
			List<QFilter> qfs = new ArrayList<QFilter>();
			qfs.add(qf1);
			qfs.add(qf2);
			// Type and unit come from the current row of billentry.
			int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
			String materialType = (String) this.getModel().getValue("materialtype", rowIndex);
			DynamicObject baseunit = (DynamicObject) this.getModel().getValue("baseunit", rowIndex);
			QFilter qf;
			if (!StringUtils.isEmpty(materialType)) {
				qf = new QFilter("materialtype", "=", materialType);
				qfs.add(qf);
			}

			if (baseunit != null) {
				qf = new QFilter("baseunit", "=", baseunit.getPkValue());
				qfs.add(qf);
			}
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			showParameter.getListFilterParameter().setQFilters(qfs);
		}
	}

	/**
	 * Prepares a bill copied from an existing one: it sets a fresh filing date, drops templates
	 * whose status is not C and clears modelnum on every row.
	 */
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		this.getModel().setValue("filingdate", new Date());
		DynamicObjectCollection entrys = this.getModel().getDataEntity().getDynamicObjectCollection("billentry");
		if(entrys!=null && entrys.size()>0) {
			DynamicObject temp=null;
			for(DynamicObject dyn:entrys) {
				temp=dyn.getDynamicObject("templatematerial");
				// This matches the status C filter used by the template picker, so a copied row
				// keeps only a template it could still pick.
				if(temp!=null && !"C".equals(temp.getString("status"))) {
					dyn.set("templatematerial", null);
				}
				dyn.set("modelnum", null);
			}
		}
	}
	
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		RowDataEntity[] rows = e.getRowDataEntities();
		for (RowDataEntity row : rows) {
			// A new row needs a base unit, a group and a material type before a template may be
			// chosen; if any of them is missing, the template cell is locked.
			if ((row.getDataEntity().getDynamicObject("baseunit") == null)
					|| (row.getDataEntity().getDynamicObject("group") == null)
					|| StringUtils.isEmpty(row.getDataEntity().getString("materialtype"))) {
				this.getView().setEnable(false, row.getRowIndex(), new String[] { "templatematerial" });
			}
		}
	}
	
	/**
	 * Save and submit are refused while any of these material-related forms uses the new
	 * control-strategy model; other operations go through.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate oper = (FormOperate)args.getSource();
		if (("save".equals(oper.getOperateKey())) || ("submit".equals(oper.getOperateKey()))) {
			if(BaseDataCommonService.isNewModel("bd_material") || 
					  BaseDataCommonService.isNewModel("bd_materialsalinfo") || 
					  BaseDataCommonService.isNewModel("bd_materialinventoryinfo") || //库存信息页
					  BaseDataCommonService.isNewModel("bd_materialpurchaseinfo") ||
					  BaseDataCommonService.isNewModel("bd_materialmftinfo") ||
					  BaseDataCommonService.isNewModel("bd_inspect_cfg") ||
					  BaseDataCommonService.isNewModel("bd_materialcalinfo") ||
					  BaseDataCommonService.isNewModel("mpdm_materialplan")) {
						this.getView().showTipNotification(ResManager.loadKDString("物料批量复制单暂不支持新管控策略模型。", "MaterialReleaseBillPlugin_2", "bd-master-formplugin", new Object[0]));
						// Cancelling after the tip stops the save or submit from running.
						args.setCancel(true);
						return ;
				}
		}
	}
}
