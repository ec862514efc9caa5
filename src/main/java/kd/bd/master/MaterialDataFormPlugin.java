/*
 * Drives the material master-data form (entity type "bd_material") and a set of
 * business-information child forms that it opens inside the tabs of the "tabap" tab control, one
 * per key in TAB_LIST. Each child form is opened in a container named after its tab key, and its
 * page id is stored in the page cache under that same key. Later code uses that key to find the
 * child view again, so a tab must be loaded before it can take part in syncing. When the material
 * is saved, submitted, audited, unsubmitted or unaudited, beforeDoOperation runs the same
 * operation on every open child view in TAB_LIST order, and rolls back the children already
 * processed if one of them fails. The plugin also rebuilds the multi-unit entry "entryentity" from
 * bd_multimeasureunit, keeps business switches and dependent fields consistent as values change,
 * and narrows several F7 pickers.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.enums.MaterialInfoEntityTypeEnum;
import kd.bd.master.enums.MaterialInfoEnum;
import kd.bd.master.helper.GroupStandardHelper;
import kd.bd.master.helper.MasterDataHelper;
import kd.bd.master.helper.MaterialServiceHelper;
import kd.bd.master.util.ErrorInfoConverUtil;
import kd.bd.master.util.GroupStandardUtils;
import kd.bd.master.util.OperteUtils;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.notification.IconType;
import kd.bos.notification.NotificationBody;
import kd.bos.notification.NotificationFormInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.notification.NotificationServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * Listens for tab selection and F7 selection on its own controls. registerListener wires up both
 * listeners, so a field that is not registered there never reaches beforeF7Select.
 */
public class MaterialDataFormPlugin extends MasterDataFormPlugin implements TabSelectListener, BeforeF7SelectListener {

    private static Log logger = LogFactory.getLog(MaterialDataFormPlugin.class);

    public static final String TABPAGE_UNITINFO = "tabpage_unitinfo";
    public static final String TABPAGEAP = "tabpageap";
    public static final String BTN_ADDROW = "btn_addrow";
    /**
     * String form of the primary key that an unsaved record carries. Callers compare it with
     * pkValue.toString() to tell an unsaved material, or an unsaved entry row, from a stored one.
     */
    public static final String NEW_NULL_FID = "0";
    public static final String BTN_SAVESTANDARD = "btn_savestandard";
	public static final String BAR_DELETE = "bar_delete";
    public static final String CLOSECALLBACK_SELECTMUS = "selectMUs";
	/**
	 * Page-cache key under which tabSelected records the most recently selected tab.
	 * beforeDoOperation and afterDoOperation read it to decide whether to move the user back to
	 * the base tab.
	 */
	public static final String PGCACHE_CURSELTABKEY = "CurSelTabKey";
	public static final String ISMATERIALPRECISIONENABLE = "ismaterialprecisionenable";
	public static final String TABPAGEAP_INVENTORY="inventoryinfo";
    public static final String TABPAGEAP_PURCHASE="purchaseinfo";
    public static final String TABPAGEAP_SAL="salinfo";
    public static final String TABPAGEAP_MFT="mftinfo";
    public static final String TABPAGEAP_INS="inspectinfo";
   	public static final String TABPAGEAP_CAL = "calinfo";
   	public static final String TABPAGEAP_PLAN = "planinfo";
	public static final String TABPAGEAP_BASEINFO = "tabpage_baseinfo";
    public static final String OPENFROMMATERIAL = "openFromMaterial";
    public static final String PROP_SHOWCREATEORG = "showcreateorg";
   	/**
   	 * Custom parameter through which the opened child form receives the tab key it lives in. This
   	 * is a separate key from PGCACHE_CURSELTABKEY, which is used only in this form's page cache.
   	 */
   	public static final String CURSELTABKEY = "curseltabkey";
   	public static final String ISALLENABLE = "isAllEnable";
   	/**
   	 * STATUS_A, STATUS_B and STATUS_C each choose a button set in setVisible. A shows save and
   	 * submit, B shows audit and unsubmit, and C shows unaudit. rollBackDataStatus writes the same
   	 * letters straight into fstatus.
   	 */
   	public static final String STATUS_A = "A";
   	public static final String STATUS_B = "B";
   	public static final String STATUS_C = "C";
    /**
     * Order in which syncOperateBizInfoTabpageData walks the child tabs. A tab that fails triggers
     * a rollback only of the tabs before it in this list, so changing the order changes which
     * records get rolled back.
     */
    public static List<String> TAB_LIST = Arrays.asList(TABPAGEAP_PURCHASE,TABPAGEAP_INVENTORY,TABPAGEAP_SAL,
   			                                       TABPAGEAP_MFT,TABPAGEAP_INS,TABPAGEAP_CAL,TABPAGEAP_PLAN);


	/**
	 * The only instance helper; it is used just for the groupid F7 filter, while the other
	 * GroupStandardHelper calls are static.
	 */
	private GroupStandardHelper groupStandardHelper = new GroupStandardHelper();

    @Override
	public String getType() {
		// This type key is passed to the MasterDataHelper and GroupStandardHelper calls, which
		// then know which master-data entity they are working on.
		return "bd_material";
    }

    @Override
    public void registerListener(EventObject e) {
        // The parent's listeners are registered first, and the tab and F7 listeners of this class
        // are added after them.
        super.registerListener(e);
        // 注册表单Tab页选中事件监听
        Tab tab = this.getView().getControl("tabap");
        // Selecting a tab now calls tabSelected, which is what lazily loads the business-info
        // child form for that tab.
        tab.addTabSelectListener(this);
        // 注册基础资料选中事件监听
		BasedataEdit datas=getControl("standardid");
		// The seven basedata edits registered here route into beforeF7Select, where each field key
		// gets its own filter.
		datas.addBeforeF7SelectListener(this);
        BasedataEdit groupid=getControl("groupid");
		groupid.addBeforeF7SelectListener(this);
    	BasedataEdit auxptyunit=(BasedataEdit)this.getControl("auxptyunit");
    	auxptyunit.addBeforeF7SelectListener(this);
		BasedataEdit auxpty=(BasedataEdit)this.getControl("auxpty");
    	auxpty.addBeforeF7SelectListener(this);
		BasedataEdit productfamily = (BasedataEdit) this.getControl("productfamily");
		productfamily.addBeforeF7SelectListener(this);
		BasedataEdit productseries = (BasedataEdit) this.getControl("productseries");
		productseries.addBeforeF7SelectListener(this);
		BasedataEdit productmodel = (BasedataEdit) this.getControl("productmodel");
		productmodel.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

		// 当操作为更改物料时
		if("change".equals(operateKey)){
			// For a change operation, the form switches to the base tab first if the current tab
			// is one of six business-info tabs. The plan tab is not part of this check.
			String curSelTabKey = getPageCache().get(PGCACHE_CURSELTABKEY);
			if(TABPAGEAP_INVENTORY.equals(curSelTabKey) || TABPAGEAP_PURCHASE.equals(curSelTabKey)
			 || TABPAGEAP_SAL.equals(curSelTabKey) || TABPAGEAP_MFT.equals(curSelTabKey)
			 || TABPAGEAP_INS.equals(curSelTabKey) || TABPAGEAP_CAL.equals(curSelTabKey)){
				Tab tab = this.getView().getControl("tabap");
				tab.activeTab(TABPAGEAP_BASEINFO);// 切换到基本页签
			}
		}

		//当启用物料与业务信息操作协同参数时，物料未保存不允许提交
		if("save".equals(operateKey) || "submit".equals(operateKey)) {
			// Marks save and submit operations started from this form by setting the option
			// variable fromFormView to "true".
			operate.getOption().setVariableValue("fromFormView","true");
			// Submit is refused while the material still has primary key 0L, that is, before its
			// first save, whenever the bill parameter reports an enabled result. In that state no
			// business-info record can be tied to the material yet.
			if("submit".equals(operateKey)
					&& MaterialServiceHelper.getBillParameter() != null && MaterialServiceHelper.getBillParameter().isResultr() && this.getModel().getDataEntity().getPkValue().equals(0L)) {
				args.setCancel(true);
				this.getView().showErrorNotification(ResManager.loadKDString("当物料与业务信息操作协同参数开启时，物料未保存时，物料业务信息无法进行同步操作，请先保存物料。",
						"MaterialDataFormPlugin_14", "bd-master-formplugin"));
				return;
			}
		}

        //保存、提交、审核、撤消提交、撤消审核时，循环同步所有业务信息页签的数据
        if("save".equals(operateKey)
           	|| "submit".equals(operateKey)
			|| "audit".equals(operateKey)
			|| "unsubmit".equals(operateKey)
			|| "unaudit".equals(operateKey) ){
           	// Syncing runs before super.beforeDoOperation. A cancel set during syncing stays on
           	// args, and the parent hook is still called afterwards.
           	syncOperateBizInfoTabpageData(operateKey, args, this.getModel().getDataEntity().getPkValue());
        }
        super.beforeDoOperation(args);
    }

    @Override
	public void afterDoOperation(AfterDoOperationEventArgs adoe) {
    	String operateKey = adoe.getOperateKey();
        if ("submit".equals(operateKey) || "save".equals(operateKey)) {
        	// No record was persisted, so there is nothing to reload into the unit entry.
        	if (adoe.getOperationResult() == null || adoe.getOperationResult().getSuccessPkIds() == null || adoe.getOperationResult().getSuccessPkIds().size() <= 0) {
        		return;
        	}
	        try (TraceSpan trace = Tracer.create(MaterialDataFormPlugin.class.getSimpleName(), "setUnitConvert")) {
	        	// Rebuilds entryentity from the stored multi-unit rows after a successful save or
	        	// submit, so the rows pick up their stored ids.
	        	setUnitConvert(this.getModel().getDataEntity().getPkValue().toString());
	        }    			
		}else if(StringUtils.equals("unaudit",operateKey)){
			//若当前tab页为业务组织相关信息,则切换回基本信息
			String curSelTabKey = getPageCache().get(PGCACHE_CURSELTABKEY);
			// Unaudit and disable check all seven business-info tabs, including the plan tab,
			// before switching back to the base tab.
			if(TABPAGEAP_INVENTORY.equals(curSelTabKey) || TABPAGEAP_PURCHASE.equals(curSelTabKey)
					|| TABPAGEAP_SAL.equals(curSelTabKey) || TABPAGEAP_MFT.equals(curSelTabKey)
					|| TABPAGEAP_INS.equals(curSelTabKey) || TABPAGEAP_CAL.equals(curSelTabKey)
					|| TABPAGEAP_PLAN.equals(curSelTabKey)){
				Tab tab = this.getView().getControl("tabap");
				tab.activeTab(TABPAGEAP_BASEINFO);// 切换到基本页签
			}
		}else if (StringUtils.equals("disable",operateKey)) {
			//若当前tab页为业务组织相关信息,则切换回基本信息
			String curSelTabKey = getPageCache().get(PGCACHE_CURSELTABKEY);
			if(TABPAGEAP_INVENTORY.equals(curSelTabKey) || TABPAGEAP_PURCHASE.equals(curSelTabKey)
					|| TABPAGEAP_SAL.equals(curSelTabKey) || TABPAGEAP_MFT.equals(curSelTabKey)
					|| TABPAGEAP_INS.equals(curSelTabKey) || TABPAGEAP_CAL.equals(curSelTabKey)
					|| TABPAGEAP_PLAN.equals(curSelTabKey)){
				Tab tab = this.getView().getControl("tabap");
				tab.activeTab(TABPAGEAP_BASEINFO);// 切换到基本页签
			}
        }
        // After any of the five lifecycle operations succeeds, tab visibility and the child forms
        // are refreshed, because the material's state may now allow or block each tab.
        if (adoe.getOperationResult() != null && adoe.getOperationResult().isSuccess()) {
			if( StringUtils.equals("submit",operateKey)
				|| StringUtils.equals("save",operateKey)
				|| StringUtils.equals("unsubmit",operateKey)
				|| StringUtils.equals("audit",operateKey)
				|| StringUtils.equals("unaudit",operateKey)){
				setMaterialBizInfoVisibility();
			}
        }
        super.afterDoOperation(adoe);
    }


    /**
     *<p>启用物料与业务信息操作协同后，保存、提交、审核、撤消提交、撤消审核 物料业务信息</p>
     * @param operateKey
     * @param args
     * @param pk
     */
    private void syncOperateBizInfoTabpageData( String operateKey, BeforeDoOperationEventArgs args, Object pk) {

        // With no bill parameter at all, syncing is skipped and the material operation goes on
        // unchanged.
        if(MaterialServiceHelper.getBillParameter() == null){
            return ;
        }
        // A parameter whose result is false blocks the material operation and shows that
        // parameter's own error text.
        if((MaterialServiceHelper.getBillParameter() != null && !MaterialServiceHelper.getBillParameter().isResultr())){
			getView().showErrorNotification(MaterialServiceHelper.getBillParameter().getError());
            args.setCancel(true);
            return;
        }

		// Maps tab key to the first success id returned by that tab's child operation. The initial
		// capacity of 7 matches the length of TAB_LIST. Only this map is used to roll back the
		// tabs processed before a failing one.
		Map<String, Object> materialInfoData = new HashMap<>(7);

		for (String  tabName : TAB_LIST){
			String pageId = getPageCache().get(tabName);
			IFormView childView = this.getView().getView(pageId);
			// A tab whose child form was never opened, or whose view is gone, is skipped, so only
			// loaded tabs are synced.
			if (!StringUtils.isNotBlank(pageId) || childView == null){
				continue;
			}
			logger.info("syncOperateBizInfoTabpageData: " + pageId + " and " + tabName);
			OperationResult invokeOperation = null;
			try {
				OperateOption op= OperateOption.create();
				// The child operation runs with the isStrict and ignoreValidation variables set to
				// "true".
				op.setVariableValue("isStrict",String.valueOf(true));
				op.setVariableValue("ignoreValidation",String.valueOf(true));
				// Runs the same operation key as the material, for example "audit", on the child
				// view.
				invokeOperation = childView.invokeOperation(operateKey, op);
			}catch (Exception e){
				logger.error("materialinfo error:" + e.getMessage());
				this.getView().showErrorNotification(e.getLocalizedMessage());
				args.setCancel(true);
				return;
			}
			// A null result counts as success. Only a successful result with at least one success
			// id is recorded and triggers a reload of the tab.
			if(invokeOperation == null || invokeOperation.isSuccess()){
				//操作成功场景,将ID存储起来
				if(invokeOperation != null && invokeOperation.isSuccess() && invokeOperation.getSuccessPkIds() != null &&  invokeOperation.getSuccessPkIds().size() > 0){
					materialInfoData.put(tabName,invokeOperation.getSuccessPkIds().get(0));
					// Reopens the tab's child form, so it shows the record's new status and the
					// matching buttons.
					reinitMaterialInfo(tabName);
				}
				continue;
			}else {
				int billCount = invokeOperation.getBillCount();
				// Zero bills means the child form had no record to act on. The message is prefixed
				// with the tab description from MaterialInfoEnum, and the tabs already processed
				// are rolled back through the status path.
				if (billCount == 0) {
					StringBuilder errorInfos = new StringBuilder();
					errorInfos.append(MaterialInfoEnum.getDescByCode(tabName));
					errorInfos.append(ResManager.loadKDString("物料信息数据不存在。","MaterialDataFormPlugin_15", "bd-master-formplugin"));
					this.getView().showErrorNotification(errorInfos.toString());
					rollBackData(operateKey, args,materialInfoData);
					return;
				}
				List<IOperateInfo> operateInfos = invokeOperation.getAllErrorOrValidateInfo();
				// The error text is built from the child's error and validation infos first, and
				// falls back to the result message.
				String error = ErrorInfoConverUtil.getErrorInfo(tabName, operateInfos);
				if(StringUtils.isEmpty(error)){
					error = invokeOperation.getMessage();
				}
				// When both sources give empty text, the method returns without cancelling, and
				// the material operation continues.
				if (StringUtils.isEmpty(error)){
					return;
				}
				this.getView().showErrorNotification(error);
				//保存失败时取消物料保存，并删除已保存成功的业务信息
				if("save".equals(operateKey)){
					args.setCancel(true);
					//物料保存成功的信息进行回滚
					if(materialInfoData != null && materialInfoData.size() >0 ){
						rollBackData("delete", materialInfoData,operateInfos);
					}
				}else {
					//业务信息已保存成功的信息,需要进行回滚
					rollBackData(operateKey,args,materialInfoData);
				}
				return;
			}
		}
    }

    /**
     * Chooses which status to write back, depending on the operation that failed. Example: audit
     * succeeds on purchaseinfo and inventoryinfo but fails on salinfo, so both earlier records get
     * status B again. For any other key, including "save", nothing is written and the operation is
     * not cancelled here.
     */
    private void rollBackData(String operateKey, BeforeDoOperationEventArgs args, Map<String, Object> materialInfoData) {
		//提交、审核、撤消提交、撤消审核失败时，回滚已处理业务信息的状态并取消操作
		switch (operateKey) {
			case "submit":
				rollBackDataStatus(STATUS_A, materialInfoData);
				args.setCancel(true);
				break;
			case "audit":
				rollBackDataStatus(STATUS_B, materialInfoData);
				args.setCancel(true);
				break;
			case "unaudit":
				rollBackDataStatus(STATUS_C, materialInfoData);
				args.setCancel(true);
				break;
			case "unsubmit":
				rollBackDataStatus(STATUS_B, materialInfoData);
				args.setCancel(true);
				break;
			default:
				break;
		}
	}

	/**
	 * Each recorded child gets its own update, in its own required transaction. A failure marks
	 * only that transaction for rollback and is logged, not rethrown. The finally block reloads
	 * the tab whether or not the update worked.
	 */
	private void rollBackDataStatus(String status, Map<String, Object> materialInfoData) {
		if(materialInfoData != null && materialInfoData.size() >0 ){
			StringBuilder updateSql = null;
			for (Map.Entry<String, Object> info: materialInfoData.entrySet()) {
				logger.info("需要更新的物料信息id:" +  info.getValue());
				updateSql = new StringBuilder("update ");
				// The table name comes from MaterialInfoEntityTypeEnum for the tab key, while
				// status and id are bound as parameters.
				updateSql.append(MaterialInfoEntityTypeEnum.getTableByCode(info.getKey()));
				updateSql.append(" set fstatus=? where fid=?");
				try (TXHandle txHandle = TX.required(this.getClass().getName())) {
					try{
						dataExecute(status, updateSql, info);
					} catch (Throwable t) {
						// 手动标记事务为回滚状态
						txHandle.markRollback();
						logger.error(t.getMessage());
					} finally {
						// 重新加载页签数据
						reinitMaterialInfo(info.getKey());
					}
				}
			}
		}
	}

	private void dataExecute(String status, StringBuilder updateSql, Map.Entry<String, Object> info) {
		// Runs against the basedata route with the parameters in this order: status, then record
		// id.
		DB.execute(DBRoute.basedata, updateSql.toString(), new Object[]{status, info.getValue()});
	}

	/**
	 * Runs the given operation, "delete" where it is called, on each recorded child through the
	 * service layer, ignoring validation. A failed result is only logged, and the logged text is
	 * built from the operate infos passed in, not from ors.
	 */
	private void rollBackData(String operateKey,  Map<String, Object> materialInfoData, List<IOperateInfo> operateInfos){
		if(materialInfoData != null && materialInfoData.size() >0 ){
			OperateOption  op= OperateOption.create();
			op.setVariableValue("ignoreValidation",String.valueOf(true));
			for (Map.Entry<String, Object> info: materialInfoData.entrySet()) {
				OperationResult ors = OperationServiceHelper.executeOperate(operateKey, MaterialInfoEntityTypeEnum.getEntityTypeByCode(info.getKey()),
						new Object[]{info.getValue()}, op);
				if (!ors.isSuccess()){
					logger.error(ErrorInfoConverUtil.getErrorInfo(info.getKey(), operateInfos));
				}
			}
		}

	}

	/**
	 * 点击事件
	 *
	 * @param evt 点击事件上下文
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		// The parent's handling runs first, and this method then routes by toolbar item key.
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		String operationKey = evt.getOperationKey();
		if (TABPAGE_UNITINFO.equals(itemKey)) {
			switch (operationKey) {
				case BTN_ADDROW:
					showUnitList();
					break;
				// The delete button of the unit toolbar needs no extra handling here.
				case BAR_DELETE:
					break;
				default:
					break;
			}
		}else if(TABPAGEAP.equals(itemKey)){
			switch (operationKey) {
				case BTN_SAVESTANDARD:
					try (TraceSpan trace = Tracer.create(MaterialDataFormPlugin.class.getSimpleName(), "setSupGroupStandard")) {
						// The classification standard can only be saved for a material that
						// already exists. A non-null message from checkGroupEnable stops the save,
						// and checkGroupNew decides whether anything is written.
						if (MasterDataHelper.checkMasterDataExit(this.getModel(), getType())) {
							String result = MasterDataHelper.checkGroupEnable(this.getModel(), this.getView(), this.getType());
							if (result != null) {
								this.getView().showTipNotification(result);
								return;
							}
							boolean isGroupNew = new MasterDataHelper().checkGroupNew(this.getModel().getDataEntity(), this.getType(), this.getView());
							if (isGroupNew) {
								setMtGroupStandard(this.getModel(), this.getView());
							}
						} else {
							this.getView().showTipNotification(ResManager.loadKDString("请先保存物料。","MaterialDataFormPlugin_3", "bd-master-formplugin"));
						}
					}
					break;
				default:
					break;
			}
		} else if (TABPAGEAP_INVENTORY.equals(itemKey)
				|| TABPAGEAP_PURCHASE.equals(itemKey)
				|| TABPAGEAP_SAL.equals(itemKey)
				|| TABPAGEAP_MFT.equals(itemKey)
				|| TABPAGEAP_INS.equals(itemKey)
				|| TABPAGEAP_CAL.equals(itemKey)
                || TABPAGEAP_PLAN.equals(itemKey)){
			// Any button on one of the seven business-info toolbars is handled by handleTabInfo.
			try (TraceSpan trace = Tracer.create(MaterialDataFormPlugin.class.getSimpleName(), "handleTabInfo")) {
				handleTabInfo(itemKey, operationKey);
			}
		}
	}

	/**
	 * 处理业务信息页签上的按钮操作
	 *
	 * @param itemKey
	 * @param operationKey
	 */
	private void handleTabInfo(String itemKey, String operationKey) {
		//实体主键
		String pageId = getPageCache().get(itemKey);
		String entityNumber = getEntityNumber(itemKey);
		// The plan tab's entity number is changed to bd_materialplan before the permission check
		// and before the form is opened.
		if("mpdm_materialplan".equals(entityNumber)){
			entityNumber="bd_materialplan";
		}
		// For an item key with no business-info entity, the tab's buttons are reset to the A
		// layout.
		if (StringUtils.isBlank(entityNumber)){
			setVisible(itemKey, "A",null);
			return;
		}
		switch (operationKey) {
			case "new_inventoryinfo":
			case "new_purchaseinfo":
			case "new_salinfo":
			case "new_mftinfo":
			case "new_inspectinfo":
			case "new_calinfo":
			case "new_planinfo":
				try {
					// The new check uses the request's current org, because checkPerm ignores the
					// child view when the operation is "new".
					boolean checkPermResult = checkPerm("new", "47156aff000000ac", pageId, entityNumber);
					if (!checkPermResult){
						return;
					}
					//新增时按A状态设置按钮
					this.setVisible(itemKey,"A", null);
					//判断物料是否已经存在相关页签
					if (pageId !=null && this.getView().getView(pageId) !=null){
						// An existing child form in this tab is marked unchanged and closed, and
						// its actions are pushed to the client, before a blank one is opened in
						// the same container.
						this.getView().getView(pageId).getModel().setDataChanged(false);
						this.getView().getView(pageId).invokeOperation("close");
						this.getView().sendFormAction(this.getView().getView(pageId));
						pageId = null;
					}
					if("mpdm_materialplan".equals(entityNumber)){
						entityNumber = "bd_materialplan";
						openPlanInfoPage(entityNumber,itemKey,pageId,null,OperationStatus.ADDNEW,false,null);
					} else {
						openInfoPage(entityNumber, itemKey, pageId, null, OperationStatus.ADDNEW, false, null);
					}
				}catch (Exception ex){
					logger.error(ex);
				}
				break;
			case "save_inventoryinfo":
			case "save_purchaseinfo":
			case "save_salinfo":
			case "save_mftinfo":
			case "save_inspectinfo":
			case "save_calinfo":
                case "save_planinfo":
				// Save starts with the new-record permission item; handleOperate switches it to
				// the edit item when the child record already exists.
				handleOperate("save","47156aff000000ac", pageId, entityNumber, itemKey,null);
				break;
			case "submit_inventoryinfo":
			case "submit_purchaseinfo":
			case "submit_salinfo":
			case "submit_mftinfo":
			case "submit_inspectinfo":
			case "submit_calinfo":
                case "submit_planinfo":
				// Each toolbar operation passes the status that setVisible should show if it
				// succeeds: submit gives B, audit gives C, and unsubmit and unaudit give A. Save
				// passes null, so its buttons stay as they are.
				handleOperate("submit","804f6478000000ac", pageId, entityNumber, itemKey,STATUS_B);
				break;
			case "audit_inventoryinfo":
			case "audit_purchaseinfo":
			case "audit_salinfo":
			case "audit_mftinfo":
			case "audit_inspectinfo":
			case "audit_calinfo":
			case "audit_planinfo":
				handleOperate("audit","47162f66000000ac", pageId, entityNumber, itemKey,STATUS_C);
				break;
			case "unsubmit_inventoryinfo":
			case "unsubmit_purchaseinfo":
			case "unsubmit_salinfo":
			case "unsubmit_mftinfo":
			case "unsubmit_inspectinfo":
			case "unsubmit_calinfo":
                case "unsubmit_planinfo":
				handleOperate("unsubmit","80513207000000ac",pageId, entityNumber, itemKey,STATUS_A);
				break;
			case "unaudit_inventoryinfo":
			case "unaudit_purchaseinfo":
			case "unaudit_salinfo":
			case "unaudit_mftinfo":
			case "unaudit_inspectinfo":
			case "unaudit_calinfo":
				case "unaudit_planinfo":
				handleOperate("unaudit","47165e8e000000ac",pageId, entityNumber, itemKey,STATUS_A);
				break;

			default:
				break;
		}
	}


	/**
	 *<p> 物料业务信息各种操作 保存、提交、审核、撤消提交、撤消审核</p>
	 * @param operate 操作
	 * @param permItem 权限项
	 * @param pageId 页面Id
	 * @param entityNumber 实体标识
	 * @param itemKey 指定tab页key
	 * @param status 状态
	 */
	private void handleOperate(String operate, String permItem, String pageId, String entityNumber, String itemKey,String status) {
		// If the child view cannot be found, only the permission check runs and no operation is
		// invoked.
		IFormView materialBizView = this.getView().getView(pageId);
		if(pageId !=null && materialBizView != null){
			DynamicObject data = this.getView().getView(pageId).getModel().getDataEntity();
			Object pkValue = data.getPkValue();
			//已存在的数据保存时校验修改权限
			if("save".equals(operate) && pkValue !=null &&
				Long.parseLong(pkValue.toString()) != 0){
				permItem = "4715a0df000000ac";
			}
		}
		//权限校验
		boolean checkPermResult = checkPerm(operate,permItem, pageId, entityNumber);
		if (!checkPermResult){
			return;
		}
		//判断创建组织
		if(pageId !=null && materialBizView != null && !"bd_materialplan".equals(entityNumber)) {
			DynamicObject showcreateorg = materialBizView.getModel().getDataEntity().getDynamicObject(PROP_SHOWCREATEORG);
			if(showcreateorg == null){
				this.getView().showTipNotification(ResManager.loadKDString("请先选择创建组织。","MaterialDataFormPlugin_7", "bd-master-formplugin"));
				return;
			}
		}
		//执行操作按钮操作
		if((pageId !=null && materialBizView != null)){
			OperationResult invokeOperation = this.getView().getView(pageId).invokeOperation(operate);
			// Pushes the child view's pending UI actions to the client, because the operation ran
			// on the child view and not on this one.
			this.getView().sendFormAction(this.getView().getView(pageId));
			// Buttons change only on success, and only when a status was passed in.
			if (invokeOperation.isSuccess() && StringUtils.isNotBlank(status)){
				this.setVisible(itemKey,status,null);
			}
		}
	}
	
	
	/**
	 *<p>权限校验</p>
	 * @param operate
	 * @param permItem
	 * @param pageId
	 * @param entityNumber
	 * @return
	 */
	private boolean checkPerm(String operate,String permItem, String pageId, String entityNumber) {

		// Permission is checked on the org dimension. The org is the request's org when there is
		// no child view or the operation is "new", and otherwise the child record's createorg. A
		// result of 0 is a denial; any other value lets the operation through.
		boolean result = true;
		IFormView materialBizInfoView = this.getView().getView(pageId);
		long dimObjId = 0;
		if (materialBizInfoView == null || "new".equals(operate)){
			dimObjId = RequestContext.get().getOrgId();
		}else {
			DynamicObject createOrg = materialBizInfoView.getModel().getDataEntity().getDynamicObject("createorg");
			if(createOrg == null){
				// A child record without a createorg cannot be checked, so the operation is
				// refused with a prompt.
				this.getView().showTipNotification(ResManager.loadKDString("请先选择创建组织。","MaterialDataFormPlugin_7", "bd-master-formplugin"));
				result=false;
				return result;
			}
			dimObjId = createOrg.getLong("id");
		}
		String appNumber = this.getView().getFormShowParameter().getAppId();
		int checkPermissionResult = PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()),
		        "DIM_ORG", dimObjId, appNumber, entityNumber, permItem);
		if(checkPermissionResult == 0){
			// The denial message names the operation through OperteUtils, based on the permission
			// item.
			String operateName = OperteUtils.getOperteName(permItem);
			this.getView().showTipNotification(String.format(ResManager.loadKDString("该用户在当前业务组织下没有%s权限。",
					"MaterialDataFormPlugin_5", "bd-master-formplugin"), operateName));
			result=false;
		}
		return result;
	}


	/**
     * 实现Tab页选中动作事件接口抽象方法
     * 
     * @param evt 选中动作事件上下文
     */
    @Override
	public void tabSelected(TabSelectEvent evt) {
		// The selected tab is recorded for the operation hooks, and its child form is loaded with
		// flag true. This happens whatever the bill parameter says, unlike the loads started from
		// setMaterialBizInfoVisibility.
		String curSelTabKey = evt.getTabKey();
		// 记录下切换到的物料业务信息Tab
		this.getPageCache().put(PGCACHE_CURSELTABKEY, curSelTabKey);
		//初始化物料业务信息
		initMaterialInfo(curSelTabKey,true);
	}

	/**
	 *<p>tabPage页签展示数据 </p>
	 * @param curSelTabKey  页签标识
	 * @param flag 标识
	 */
	private void initMaterialInfo(String curSelTabKey,boolean flag) {
		// When flag is false, no child form is loaded; setMaterialBizInfoVisibility passes false
		// when the bill parameter is missing or its result is false.
		if (!flag){
			return;
		}
		if(TABPAGEAP_INVENTORY.equals(curSelTabKey) || TABPAGEAP_PURCHASE.equals(curSelTabKey)
			|| TABPAGEAP_SAL.equals(curSelTabKey) || TABPAGEAP_MFT.equals(curSelTabKey)
			|| TABPAGEAP_INS.equals(curSelTabKey) || TABPAGEAP_CAL.equals(curSelTabKey)
				|| TABPAGEAP_PLAN.equals(curSelTabKey)){
			//获取物料Id
			Object materialId = this.getModel().getDataEntity().getPkValue();
			DynamicObject useOrg = this.getModel().getDataEntity().getDynamicObject("useorg");
			// A material without a useorg queries with org 0, which matches no business-info
			// record unless one has createorg 0.
			Long useOrgId=useOrg==null?0L:useOrg.getLong("id");
			//根据tabKey到数据库中查询数据
			String entityNumber = getEntityNumber(curSelTabKey);
			//实体主键
			String pageId = getPageCache().get(curSelTabKey);
			//判断是否已经查询过数据
			if (pageId !=null && this.getView().getView(pageId) !=null){
				return;
			}
			List<QFilter> filters = new ArrayList<>(2);
			// The business-info record for this tab is the one created by the material's useorg
			// for this material id.
			filters.add(new QFilter("createorg", "=", useOrgId));
			filters.add(new QFilter("masterid", "=", materialId));
			DynamicObject bizInfo = BusinessDataServiceHelper.loadSingle(entityNumber, "id,status,createorg", filters.toArray(new QFilter[0]));
			String appNumber = this.getView().getFormShowParameter().getAppId();
			if(bizInfo != null){
				//有数据
				Object bizInfoId = bizInfo.getPkValue();
				//判断是否有编辑权限
				Boolean hasEditOperPermission = MasterDataHelper.hasOperPermission(useOrgId, appNumber, entityNumber, "4715a0df000000ac");
				// An existing record opens in EDIT mode only if the user holds the edit permission
				// item for the useorg, and in VIEW mode otherwise.
				OperationStatus operStatus = hasEditOperPermission ? OperationStatus.EDIT : OperationStatus.VIEW;
				//物料业务信息 状态
				this.setVisible(curSelTabKey,bizInfo.getString("status"),operStatus);
				if("mpdm_materialplan".equals(entityNumber)){
					entityNumber = "bd_materialplan";
					openPlanInfoPage(entityNumber, curSelTabKey, pageId, bizInfoId, operStatus, false, bizInfo.getDynamicObject("createorg").getPkValue());
				}else {
					// The record's own createorg is passed to the child, so the createorg must be
					// present on the loaded record.
					openInfoPage(entityNumber,curSelTabKey, pageId, bizInfoId, operStatus,false,bizInfo.getDynamicObject("createorg").getPkValue());
				}
			}else {
				//什么都没，则 新增
				Boolean hasNewOperPermission = MasterDataHelper.hasOperPermission(useOrgId, appNumber, entityNumber, "47156aff000000ac");
				boolean hasOrgPermission = MasterDataHelper.hasOrgPermission(useOrgId, entityNumber);
				// With no record yet, the tab becomes editable only if the user has the new
				// permission and the org is allowed to create this entity.
				OperationStatus operStatus = hasNewOperPermission && hasOrgPermission ? OperationStatus.EDIT : OperationStatus.VIEW;
				this.setVisible(curSelTabKey,"A",operStatus);
				//判断有无业务组织参数的情况下，是否有创建权限，如果没有则给出提示
				if (!hasOrgPermission) {
					LocaleString entityName = EntityMetadataCache.getDataEntityType(entityNumber).getDisplayName();
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("组织无%1$s创建权限，请检查基础数据管控策略的控制规则是否配置正确。","MaterialDataFormPlugin_9", "bd-master-formplugin"),entityName.getLocaleValue()));
					return;
				}
				if("mpdm_materialplan".equals(entityNumber)){
					entityNumber = "bd_materialplan";
					openPlanInfoPage(entityNumber, curSelTabKey, pageId, null, OperationStatus.ADDNEW, false, null);
				}else {
					openInfoPage(entityNumber,curSelTabKey,pageId, null, OperationStatus.ADDNEW,false,null);
				}
			}
		}
	}


	/**
	 *<p> 操作后重新加载tabPage页签的数据</p>
	 * @param curSelTabKey 页签标识
	 */
	private void reinitMaterialInfo(String curSelTabKey) {
		// Same lookup as initMaterialInfo, but with no flag and no already-loaded check. It always
		// opens a fresh child form and replaces the page id stored for the tab, which is how
		// children show their new status after syncing or a rollback.
		if(TABPAGEAP_INVENTORY.equals(curSelTabKey) || TABPAGEAP_PURCHASE.equals(curSelTabKey)
				|| TABPAGEAP_SAL.equals(curSelTabKey) || TABPAGEAP_MFT.equals(curSelTabKey)
				|| TABPAGEAP_INS.equals(curSelTabKey) || TABPAGEAP_CAL.equals(curSelTabKey)
				|| TABPAGEAP_PLAN.equals(curSelTabKey)){
			//获取物料Id
			Object materialId = this.getModel().getDataEntity().getPkValue();
			DynamicObject useOrg = this.getModel().getDataEntity().getDynamicObject("useorg");
			Long useOrgId=useOrg==null?0L:useOrg.getLong("id");
			//根据tabKey到数据库中查询数据
			String entityNumber = getEntityNumber(curSelTabKey);
			//实体主键
			String pageId = getPageCache().get(curSelTabKey);
			List<QFilter> filters = new ArrayList<>(2);
			filters.add(new QFilter("createorg", "=", useOrgId));
			filters.add(new QFilter("masterid", "=", materialId));
			DynamicObject bizInfo = BusinessDataServiceHelper.loadSingle(entityNumber, "id,status,createorg", filters.toArray(new QFilter[0]));
			String appNumber = this.getView().getFormShowParameter().getAppId();
			if(bizInfo != null){
				//有数据
				Object bizInfoId = bizInfo.getPkValue();
				//判断是否有编辑权限
				Boolean hasEditOperPermission = MasterDataHelper.hasOperPermission(useOrgId, appNumber, entityNumber, "4715a0df000000ac");
				OperationStatus operStatus = hasEditOperPermission ? OperationStatus.EDIT : OperationStatus.VIEW;
				//物料业务信息 状态
				this.setVisible(curSelTabKey,bizInfo.getString("status"),operStatus);
				if("mpdm_materialplan".equals(entityNumber)){
					entityNumber = "bd_materialplan";
					openPlanInfoPage(entityNumber, curSelTabKey, pageId, bizInfoId, operStatus, false, bizInfo.getDynamicObject("createorg").getPkValue());
				}else {
					openInfoPage(entityNumber,curSelTabKey, pageId, bizInfoId, operStatus,false,bizInfo.getDynamicObject("createorg").getPkValue());
				}
			}else {
				//什么都没，则 新增
				Boolean hasNewOperPermission = MasterDataHelper.hasOperPermission(useOrgId, appNumber, entityNumber, "47156aff000000ac");
				boolean hasOrgPermission = MasterDataHelper.hasOrgPermission(useOrgId, entityNumber);
				OperationStatus operStatus = hasNewOperPermission && hasOrgPermission ? OperationStatus.EDIT : OperationStatus.VIEW;
				this.setVisible(curSelTabKey,"A",operStatus);
				//判断有无业务组织参数的情况下，是否有创建权限，如果没有则给出提示
				if (!hasOrgPermission) {
					LocaleString entityName = EntityMetadataCache.getDataEntityType(entityNumber).getDisplayName();
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("组织无%1$s创建权限，请检查基础数据管控策略的控制规则是否配置正确。","MaterialDataFormPlugin_9", "bd-master-formplugin"),entityName.getLocaleValue()));
					return;
				}
				if("mpdm_materialplan".equals(entityNumber)){
					entityNumber = "bd_materialplan";
					openPlanInfoPage(entityNumber, curSelTabKey, pageId, null, OperationStatus.ADDNEW, false, null);
				}else {
					openInfoPage(entityNumber,curSelTabKey,pageId, null, OperationStatus.ADDNEW,false,null);
				}
			}
		}
	
	}

	/**
	 *<p>打开物料业务信息页面</p>
	 * @param entityNumber 实体标识
	 * @param curSelTabKey 当前选择tab页key
	 * @param pageId 加载后业务信息页面Id
	 * @param dataId 当前选择页签数据ID
	 * @param operationStatus 操作状态
	 * @param createorg
	 */
	private void openInfoPage(String entityNumber, String curSelTabKey, String pageId, Object dataId,
							  OperationStatus operationStatus, boolean isAllEnable, Object createorg) {
		// The new show parameter's own page id replaces the pageId argument. That id is cached
		// under the tab key before showForm, so later lookups by tab key find this view.
		BaseShowParameter lsp = new BaseShowParameter();
		//取新表单参数的页面Id
		pageId = lsp.getPageId();
		// Without a record id, the form opens with no primary key, which matches the ADDNEW status
		// that callers pass in that case.
		if (StringUtils.isNotBlank(dataId)){
			lsp.setPkId(dataId);
		}
		//baseShowParameter  信息 为基础资料
		BaseShowParameter baseShowParameter = (BaseShowParameter)this.getView().getFormShowParameter();
		lsp.setAppId(baseShowParameter.getAppId());
		lsp.setFormId(entityNumber);
		// 在容器中以指定的key打开表单
		lsp.getOpenStyle().setTargetKey(curSelTabKey);
		// The child form is rendered inside the container whose key is the tab key, not in a new
		// window.
		lsp.getOpenStyle().setShowType(ShowType.InContainer);

		Map<String, Object> params = new HashMap<>(6);
		params.put(OPENFROMMATERIAL, Boolean.TRUE);
		params.put("materialid", this.getModel().getDataEntity().getPkValue());
		if(createorg != null){
			params.put("createorg",createorg);
		}else {
			// Without an explicit createorg, the material's useorg is used. Both useorg and
			// baseunit must be set, since getPkValue is called on them directly.
			params.put("createorg", this.getModel().getDataEntity().getDynamicObject("useorg").getPkValue());
		}
		params.put("useorg", this.getModel().getDataEntity().getDynamicObject("useorg").getPkValue());
		params.put("baseunit",this.getModel().getDataEntity().getDynamicObject("baseunit").getPkValue());
		// minbatchunit is filled with the base unit's id too.
		params.put("minbatchunit",this.getModel().getDataEntity().getDynamicObject("baseunit").getPkValue());
		params.put(CURSELTABKEY,curSelTabKey);
		params.put(ISALLENABLE, isAllEnable);
		lsp.setCustomParams(params);
		
		// 用于在子页面关闭的时候，获取子页面返回的数据
		lsp.setParentFormId(this.getView().getFormShowParameter().getFormId());// 父页面标识
		//设置页面操作状态
		lsp.setStatus(operationStatus);
		//将加载后businfo  bizInfo的页面Id 绑定进去；
		getPageCache().put(curSelTabKey, pageId);
		this.getView().showForm(lsp);
	}

	/**
	 *<p>打开物料需求计划信息</p>
	 * @param entityNumber 实体标识
	 * @param curSelTabKey 当前业务组织页签
	 * @param pageId 页面Id
	 * @param dataId 数据id
	 * @param operationStatus 页面操作状态
	 * @param isAllEnable
	 * @param createorg
	 */
	private void openPlanInfoPage(String entityNumber, String curSelTabKey, String pageId, Object dataId, OperationStatus operationStatus, boolean isAllEnable, Object createorg) {
		// The plan form uses a plain FormShowParameter. Its record id travels as the custom
		// parameter "id" instead of through setPkId, and it gets no minbatchunit.
		FormShowParameter lsp = new FormShowParameter();
		//取新表单参数的页面Id
		pageId = lsp.getPageId();
		//baseShowParameter  信息 为基础资料
		FormShowParameter baseShowParameter = this.getView().getFormShowParameter();
		lsp.setAppId(baseShowParameter.getAppId());
		lsp.setFormId(entityNumber);
		// 在容器中以指定的key打开表单
		lsp.getOpenStyle().setTargetKey(curSelTabKey);
		lsp.getOpenStyle().setShowType(ShowType.InContainer);

		Map<String, Object> params = new HashMap<>(6);
		params.put(OPENFROMMATERIAL, Boolean.TRUE);
		params.put("materialid", this.getModel().getDataEntity().getPkValue());
		if(createorg != null){
			params.put("createorg",createorg);
		}else {
			params.put("createorg", this.getModel().getDataEntity().getDynamicObject("useorg").getPkValue());
		}
		params.put("useorg", this.getModel().getDataEntity().getDynamicObject("useorg").getPkValue());
		params.put("baseunit",this.getModel().getDataEntity().getDynamicObject("baseunit").getPkValue());
		if (StringUtils.isNotBlank(dataId)){
			params.put("id",dataId);
		}
		params.put(CURSELTABKEY,curSelTabKey);
		params.put(ISALLENABLE, isAllEnable);
		lsp.setCustomParams(params);

		// 用于在子页面关闭的时候，获取子页面返回的数据
		lsp.setParentFormId(this.getView().getFormShowParameter().getFormId());// 父页面标识
		//设置页面操作状态
		lsp.setStatus(operationStatus);
		//将加载后businfo  bizInfo的页面Id 绑定进去；
		getPageCache().put(curSelTabKey, pageId);
		this.getView().showForm(lsp);
	}

	/**
     * 保存物料分类标准。
     * 
     * @param model 模型
     * @param view 视图
     */
    private void setMtGroupStandard(IDataModel model, IFormView view) {
        // Reloading standards and clearing the dirty flag happen only after a successful save, so
        // a failed save leaves the form state as it was.
        boolean result = GroupStandardHelper.saveGroupStandard(model.getDataEntity(),
            model.getEntryEntity("entry_groupstandard"), this.getType(), view);
        if (result) {
            GroupStandardHelper.setGroupStandard(model.getDataEntity().getPkValue(), MasterDataHelper.getUseOrg(view).toString(), null, model, view,
                    this.getType());
            GroupStandardHelper.setGrouptandard(model, view, this.getPageCache(), this.getType());
            view.showSuccessNotification(ResManager.loadKDString("分类标准保存成功。","MaterialDataFormPlugin_4", "bd-master-formplugin"));
            // Clearing the dirty flag stops the freshly saved standard rows from counting as
            // unsaved changes.
            model.setDataChanged(false);
        }
    }

    /**
     * 显示单位选择列表
     */
    private void showUnitList() {
        // 校验用户是否已经选择了基本单位，没有则给予提示
        Object baseunit = getModel().getValue("baseunit");
        // Extra units are converted to the base unit, so picking them is blocked until a base unit
        // exists.
        if (baseunit == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先设置基本单位。","MaterialDataFormPlugin_0", "bd-master-formplugin"));
            return;
        }
        // 创建列表界面参数
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bd_measureunits", true, 2);
        // 已经选择的单位ID赋值给lsp
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        // Units already in the entry are passed in as preselected rows; every row must have
        // measureunitid set, because getLong is called on it.
        Long[] muids = new Long[rowCount];
        for (int i = 0; i < rowCount; i++) {
            DynamicObject mu =
                (DynamicObject)getModel().getValue("measureunitid", i);
            muids[i] = mu.getLong("id");
        }
        lsp.setSelectedRows(muids);
        
        //设置界面
        lsp.setFormId("bos_treelistf7");

        // onClose返回后回调此页面
        lsp.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_SELECTMUS));
        // 过滤出可用的单位
        lsp.getListFilterParameter().getQFilters()
            .add(new QFilter("enable", "=", "1"));
        // 排除基本单位
        lsp.getListFilterParameter().getQFilters().add(new QFilter("id",
            "!=", ((DynamicObject)baseunit).getPkValue()));
        this.getView().showForm(lsp);
    }

	@Override
	public void afterBindData(EventObject e) {
		// setUnitConvert gets this string and skips new materials, whose key is "0".
		String materialid = this.getModel().getDataEntity().getPkValue().toString();
		// 赋值转换率
		setUnitConvert(materialid);
		// 判断物料是否启用精度
		try (TraceSpan trace = Tracer.create(MaterialDataFormPlugin.class.getSimpleName(), "getPrecisionProperty")) {
			boolean isOpenPrecision = MaterialServiceHelper.getPrecisionProperty();
			this.getView().setVisible(isOpenPrecision, new String[]{"precision"});
		}
		// 判断物料业务信息页签是否显示(是否启用了业务信息参数)
		if(StringUtils.isEmpty(materialid) || NEW_NULL_FID.equals(materialid)){
			//不显示物料业务信息页签
			this.getView().setVisible(Boolean.FALSE, new String[]{
							"new_purchaseinfo"
							,"save_purchaseinfo"
							,"submit_purchaseinfo"
							,"audit_purchaseinfo"
							,"new_inventoryinfo"
							,"save_inventoryinfo"
							,"submit_inventoryinfo"
							,"audit_inventoryinfo"
							,"new_salinfo"
							,"save_salinfo"
							,"submit_salinfo"
							,"audit_salinfo"
							,"new_mftinfo"
							,"save_mftinfo"
							,"submit_mftinfo"
							,"audit_mftinfo"
                            ,"new_inspectinfo"
                            ,"save_inspectinfo"
                            ,"submit_inspectinfo"
                            ,"audit_inspectinfo"
				            ,"new_calinfo"
				            ,"save_calinfo"
				            ,"submit_calinfo"
				            ,"audit_calinfo"
				            ,"new_planinfo"
				            ,"save_planinfo"
				            ,"submit_planinfo"
					        ,"unsubmit_planinfo"
				            ,"audit_planinfo"
							,"unaudit_planinfo"
                        });
			this.getView().setVisible(false, new String[]{
					 "purchaseinfo"
					,"inventoryinfo"
					,"salinfo"
					,"mftinfo"
					,"inspectinfo"
					,"calinfo"
					,"planinfo"
					});
		}else {
			this.setMaterialBizInfoVisibility();
		}
		// 是否农林牧副产品决定扣除率是否显示
		Boolean farmproducts = (Boolean) this.getModel().getValue("farmproducts");
		if (farmproducts) {
			this.getView().setVisible(true, new String[] {"deductiblerate"});
		} else {
			this.getView().setVisible(false, new String[] {"deductiblerate"});
		}
		String materialType = this.getModel().getDataEntity().getString("materialtype");
		boolean suite = this.getModel().getDataEntity().getBoolean("suite");
		// Type code 1 or 9 together with suite keeps the five business switches disabled on load,
		// the same as propertyChanged does when these values change.
		if (("1".equals(materialType) ||"9".equals(materialType) )&& suite) {
			this.getView().setEnable(Boolean.FALSE,new String[]{"enableproduct","enableinspect","enableoutsource",
					"enabletrustee","enableconsign"});
		}
		// The parent's afterBindData runs only after this form's own binding steps.
		super.afterBindData(e);
	}
	
	/**
	 * 设置物料业务信息页签是否可见，非查看状态下加载页签数据
	 */
	private void setMaterialBizInfoVisibility() {
		// The five switch-backed tabs are shown according to isMaterialBizVisible. Their child
		// forms are loaded only when the tab is visible, the form is not in VIEW status, and the
		// bill parameter result is true.
		DynamicObject material = this.getModel().getDataEntity();
		OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
		//启用了库存组织参数,显示库存信息
		boolean enableinv = MaterialServiceHelper.isMaterialBizVisible(material, "bd_materialinventoryinfo", "enableinv");
		this.getView().setVisible(enableinv, TABPAGEAP_INVENTORY);
		if(enableinv && !OperationStatus.VIEW.equals(operationStatus)){
			initMaterialInfo(TABPAGEAP_INVENTORY,MaterialServiceHelper.getBillParameter() != null && MaterialServiceHelper.getBillParameter().isResultr());
			// Refreshes the tab on the client after its visibility or content changed.
			this.getView().updateView(TABPAGEAP_INVENTORY);
		}
		//启用了采购组织参数,显示采购信息
		boolean enablepur = MaterialServiceHelper.isMaterialBizVisible(material, "bd_materialpurchaseinfo", "enablepur");
		this.getView().setVisible(enablepur, TABPAGEAP_PURCHASE);
		if(enablepur && !OperationStatus.VIEW.equals(operationStatus)){
			initMaterialInfo(TABPAGEAP_PURCHASE,MaterialServiceHelper.getBillParameter() != null && MaterialServiceHelper.getBillParameter().isResultr());
			this.getView().updateView(TABPAGEAP_PURCHASE);
		}
		//启用了销售组织参数,显示销售信息
		boolean enablesale = MaterialServiceHelper.isMaterialBizVisible(material, "bd_materialsalinfo", "enablesale");
		this.getView().setVisible(enablesale,TABPAGEAP_SAL);
		if(enablesale && !OperationStatus.VIEW.equals(operationStatus)){
			initMaterialInfo(TABPAGEAP_SAL,MaterialServiceHelper.getBillParameter() != null && MaterialServiceHelper.getBillParameter().isResultr());
			this.getView().updateView(TABPAGEAP_SAL);
		}
		//生产信息
		boolean enableeproduct = MaterialServiceHelper.isMaterialBizVisible(material, "bd_materialmftinfo", "enableproduct");
		this.getView().setVisible(enableeproduct, TABPAGEAP_MFT);
		if(enableeproduct && !OperationStatus.VIEW.equals(operationStatus)){
			initMaterialInfo(TABPAGEAP_MFT,MaterialServiceHelper.getBillParameter() != null && MaterialServiceHelper.getBillParameter().isResultr());
			this.getView().updateView(TABPAGEAP_MFT);
		}
		//质检信息
		boolean enableinspect = MaterialServiceHelper.isMaterialBizVisible(material, "bd_inspect_cfg", "enableinspect");
		this.getView().setVisible(enableinspect, TABPAGEAP_INS);
		if(enableinspect && !OperationStatus.VIEW.equals(operationStatus)){
			initMaterialInfo(TABPAGEAP_INS,MaterialServiceHelper.getBillParameter() != null && MaterialServiceHelper.getBillParameter().isResultr());
			this.getView().updateView(TABPAGEAP_INS);
		}
		//计价信息
		boolean visible = MaterialServiceHelper.isMaterialBizVisible(material, "bd_materialcalinfo", "");
		this.getView().setVisible(visible,TABPAGEAP_CAL);
		if(!OperationStatus.VIEW.equals(operationStatus)){
			initMaterialInfo(TABPAGEAP_CAL,MaterialServiceHelper.getBillParameter() != null && MaterialServiceHelper.getBillParameter().isResultr());
			this.getView().updateView(TABPAGEAP_CAL);
		}
		//需求计划
		boolean visible1 = MaterialServiceHelper.isMaterialBizVisible(material,"bd_materialplan","");
		this.getView().setVisible(visible1,TABPAGEAP_PLAN);
		if(!OperationStatus.VIEW.equals(operationStatus)){
			initMaterialInfo(TABPAGEAP_PLAN,MaterialServiceHelper.getBillParameter() != null && MaterialServiceHelper.getBillParameter().isResultr());
			this.getView().updateView(TABPAGEAP_PLAN);
		}
	}

	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        DynamicObjectCollection doc = null;
        // Only the first entry of the change set is read, so a batch change is judged by its first
        // row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        // The cast requires the material key to be a Long.
        Long pkValue = (Long)getModel().getDataEntity().getPkValue();
        // An empty collection value, such as a cleared multi-select, ends handling here.
        if (newValue instanceof DynamicObjectCollection) {
            doc = (DynamicObjectCollection)newValue;
            if (doc == null || doc.size() == 0) {
                return;
            }
        }
        String name = e.getProperty().getName();
        if ("baseunit".equals(name)) {
            // 清空辅助单位
            getModel().setValue("auxptyunit", null);
            Object baseunit = getModel().getValue("baseunit");
            // Rows are retargeted only when a base unit replaces another one. Clearing the base
            // unit, or setting it for the first time, returns after clearing auxptyunit.
            if (!(baseunit instanceof DynamicObject)) {
                // 基本单位非必填，旧值新值都为空，则不用转换
                return;
            } else if (!(oldValue instanceof DynamicObject)) {
                // 第一次赋值
                return;
            } else {
                this.getView().showConfirm(ResManager.loadKDString("修改基本单位可能影响单位信息的换算关系，请检查。",
                        "MaterialDataFormPlugin_1", "bd-master-formplugin"), MessageBoxOptions.OK);
                // 更新录入单位的默认转换方向（原来目标单位设置为基本单位的也需要修改）
                DynamicObjectCollection unitdoc = getModel().getEntryEntity("entryentity");
                if (unitdoc == null || unitdoc.isEmpty()) {
                    // 单位为空，不用转换
                    return;
                }

                // Every unit row's target becomes the new base unit. Example: with three unit
                // rows, desmuid on rows 0, 1 and 2 is set to the new base unit.
                for (int index = 0; index < unitdoc.size(); index++){
                    getModel().setValue("desmuid",getModel().getValue("baseunit"),index);
                }
            }
        }else if ("enableinv".equals(name)
			   || "enablepur".equals(name)
				|| "enablesale".equals(name)
				|| "enableproduct".equals(name)
				|| "enableinspect".equals(name)) {
			// 业务信息关闭校验
			closeSwitchCheckBizInfo(name);
		}else if("isuseauxpty".equals(name)){
			// Turning off auxiliary-property use drops only the rows that were never saved.
			if(Boolean.FALSE.equals(newValue)){
				removeUnSaveAuxPtyEntryRows();
			}
		}else if ("materialtype".equals(name) && "9".equals(newValue)) {
			// 物料类别为9时关闭库存信息；为套件时关闭并禁用相关业务开关
			this.getModel().setValue("enableinv", "0");
			boolean suite = this.getModel().getDataEntity().getBoolean("suite");
			if (suite) {
				this.getModel().setValue("enableproduct", false);
				this.getModel().setValue("enableinspect", false);
				this.getModel().setValue("enableoutsource", false);
				this.getModel().setValue("enabletrustee", false);
				this.getModel().setValue("enableconsign", false);
				this.getView().setEnable(Boolean.FALSE, new String[]{"enableproduct", "enableinspect", "enableoutsource",
						"enabletrustee", "enableconsign"});
			}
		} else if ("materialtype".equals(name) && !"1".equals(newValue)) {
			// 物料类别不是1，取消是否农林牧副产品 扣除率清零
			this.getModel().setValue("farmproducts", false);
			this.getModel().setValue("deductiblerate", 0);
			if("7".equals(newValue)){
				// 物料类别为7时关闭相关业务开关
				this.getModel().setValue("enableinv", false);
				this.getModel().setValue("enableproduct", false);
				this.getModel().setValue("enableasset", false);
				this.getModel().setValue("enableoutsource", false);
				this.getModel().setValue("enabletrustee", false);
				this.getModel().setValue("enableconsign", false);
				this.getModel().setValue("enablevmi", false);
				this.getModel().setValue("suite", false);
			}

			if("8".equals(newValue)){
				// 物料类别为8时关闭相关业务开关
				this.getModel().setValue("enableoutsource", false);
				this.getModel().setValue("enabletrustee", false);
				this.getModel().setValue("enableconsign", false);
				this.getModel().setValue("enablevmi", false);
				this.getModel().setValue("suite", false);
			}

		} else if ("farmproducts".equals(name) && (Boolean)newValue) {
			// 物料是否农林牧副为是，显示扣除率
			this.getView().setVisible(true, new String[] {"deductiblerate"});
		} else if ("farmproducts".equals(name) && !(Boolean)newValue) {
			// 物料是否农林牧副为否，隐藏扣除率并清零
			this.getView().setVisible(false, new String[] {"deductiblerate"});
			this.getModel().setValue("deductiblerate",0);
		} else if ("productline".equals(name) && ((oldValue != null && !oldValue.equals(newValue)) || (oldValue == null && newValue != null))){
			//当产品线切换时，下层字段清空
			this.getModel().setValue("productfamily", null);
			this.getModel().setValue("productseries", null);
			this.getModel().setValue("productmodel", null);
		} else if ("productfamily".equals(name) && ((oldValue != null && !oldValue.equals(newValue)) || (oldValue == null && newValue != null))){
			//当产品族切换时，下层字段清空
			this.getModel().setValue("productseries", null);
			this.getModel().setValue("productmodel", null);
		} else if ("productseries".equals(name) && ((oldValue != null && !oldValue.equals(newValue)) || (oldValue == null && newValue != null))){
			//当产品系列切换时，下层字段清空
			this.getModel().setValue("productmodel", null);
		}else if ("denominator".equals(name) && oldValue != null){
			sendNotification(ResManager.loadKDString("修改源单位换算系数可导致已引用的业务单据数量换算出现异常，请对引用业务数据做变更处理或作废、删除后重新录单等。","MaterialDataFormPlugin_10", "bd-master-formplugin"));
		}else if ("numerator".equals(name) && oldValue != null){
			sendNotification(ResManager.loadKDString("修改基本单位换算系数可导致已引用的业务单据数量换算出现异常，请对引用数据做变更处理或作废、删除后重新录单等。","MaterialDataFormPlugin_11", "bd-master-formplugin"));
		}else if ("materialtype".equals(name) && "1".equals(newValue)) {
			boolean suite = this.getModel().getDataEntity().getBoolean("suite");
			if (suite) {
				this.getModel().setValue("enableproduct", false);
				this.getModel().setValue("enableinspect", false);
				this.getModel().setValue("enableoutsource", false);
				this.getModel().setValue("enabletrustee", false);
				this.getModel().setValue("enableconsign", false);
				this.getView().setEnable(Boolean.FALSE, new String[]{"enableproduct", "enableinspect", "enableoutsource",
						"enabletrustee", "enableconsign"});
			}
		} else if ("suite".equals(name)) {
			String materialType = this.getModel().getDataEntity().getString("materialtype");
			if (("1".equals(materialType) || "9".equals(materialType)) && (Boolean)newValue) {
				this.getModel().setValue("enableproduct", false);
				this.getModel().setValue("enableinspect", false);
				this.getModel().setValue("enableoutsource", false);
				this.getModel().setValue("enabletrustee", false);
				this.getModel().setValue("enableconsign", false);
				this.getView().setEnable(Boolean.FALSE, new String[]{"enableproduct", "enableinspect", "enableoutsource",
						"enabletrustee", "enableconsign"});
			}else if(!(Boolean)newValue){
				this.getView().setEnable(Boolean.TRUE, new String[]{"enableproduct","enableinspect","enableoutsource",
						"enabletrustee","enableconsign"});
			}
		} else if (pkValue!=0L && "configproperties".equals(name) && "2".equals(newValue)) {
			this.getView().showTipNotification(ResManager.loadKDString("如物料被引用，修改配置属性会导致历史单据无法出入库。",
					"BASEDATA-E-272285","bd-master-formplugin"));
		}
    }

	/**
	 * 关闭质检开关时，若库存信息开启来料检验或库存检验，或销售信息开启发货检验或退货检验，则恢复勾选并提示
	 */
	private void inspectMatCloseCheck() {
		// First looks for an inventory-info record of this material with either inventory flag
		// set, then for a sales-info record with either sales flag set. Either hit restores
		// enableinspect and shows the tip.
		DynamicObject dataEntity = getModel().getDataEntity();
		// constant checkbox true
		String isOpenInspect = "1";
		// invmaster
		QFilter invMasterQ = new QFilter("masterid", "=", dataEntity.getPkValue());
		QFilter invInspectQ = new QFilter("isinvinspect", "=", isOpenInspect);
		QFilter purInspectQ = new QFilter("ispurchaseinspect", "=", isOpenInspect);
		boolean existsInv = QueryServiceHelper.exists("bd_materialinventoryinfo", new QFilter[]{invMasterQ.and(invInspectQ.or(purInspectQ))});
		String msg = ResManager.loadKDString("物料库存信息开启【来料检验】或【库存检验】，或物料销售信息开启【发货检验】或【退货检验】，不允许关闭。",
				"MaterialDataFormPlugin_13", "bd-master-formplugin");
		if (existsInv) {
			// The value is restored inside beginInit and endInit, so putting enableinspect back
			// does not run propertyChanged and its close check again.
			getModel().beginInit();
			getModel().setValue("enableinspect", Boolean.TRUE);
			getModel().endInit();
			getView().showTipNotification(msg);
			return;
		}
		// materialsal
		QFilter salMasterQ = new QFilter("masterid", "=", dataEntity.getPkValue());
		QFilter deliverInspectQ = new QFilter("isdeliverinspect", "=", isOpenInspect);
		QFilter returnInspectQ = new QFilter("isreturninspect", "=", isOpenInspect);
		boolean existsSal = QueryServiceHelper.exists("bd_materialsalinfo", new QFilter[]{salMasterQ.and(deliverInspectQ.or(returnInspectQ))});
		if (existsSal) {
			getModel().beginInit();
			getModel().setValue("enableinspect", Boolean.TRUE);
			getModel().endInit();
			getView().showTipNotification(msg);
		}
	}
	
	
	/**
	 * 发送通知消息
	 * @param content
	 */
	private void sendNotification(String content) {
		// The notification goes only to the current user, as a warning-icon body with level 2.
		NotificationBody notificationBody = new NotificationBody();
		notificationBody.setAppId("bos");
		notificationBody.setTitle(ResManager.loadKDString("修改提示","MaterialDataFormPlugin_12", "bd-master-formplugin"));
		notificationBody.setContent(content);
		notificationBody.setIconType(IconType.Warning.toString());
		// 设置消息提示级别
		notificationBody.setLevel(2);
		notificationBody.setDuration(3000);
		notificationBody.setClickClassName("kd.bos.portal.plugin.LoginIpMessagePlugin");
		NotificationFormInfo notificationFormInfo = new NotificationFormInfo();
		notificationFormInfo.setNotification(notificationBody);
		List<String> userids = new ArrayList<>();
		userids.add(String.valueOf(RequestContext.get().getCurrUserId()));
		NotificationServiceHelper.sendNotification(userids, notificationFormInfo);
	}
	
	
	/**
     * 删除辅助属性协同行中未保存的行。
     */
	private void removeUnSaveAuxPtyEntryRows() {
		DynamicObjectCollection auxPtyEntry = getModel().getEntryEntity("auxptyentry");
        int auxPtyEntrySize = auxPtyEntry.size();
        List<Integer> removeRowIdxList = new ArrayList<>(auxPtyEntrySize);
        // Indexes are collected first and deleted in one call, so earlier deletes cannot shift
        // later indexes. Example: row keys 5, 0, 0 and 9 give delete indexes 1 and 2.
        for (int i = 0; i < auxPtyEntrySize; i++) {
            DynamicObject auxPtyRow = auxPtyEntry.get(i);
            Object auxPtyId = auxPtyRow.getPkValue();
            // A null or "0" key marks a row that was never saved.
            if (auxPtyId == null || NEW_NULL_FID.equals(String.valueOf(auxPtyId))){
                removeRowIdxList.add(i);
            }
        }
        if (removeRowIdxList.isEmpty()){
            return;
        }
        int[] removeRowIdxArr = removeRowIdxList.stream().mapToInt(Integer::intValue).toArray();
		getModel().deleteEntryRows("auxptyentry", removeRowIdxArr);
	}


	/**
	 * 关闭物料业务信息开关时，若对应信息实体存在数据，禁止关闭
	 * @param name 字段标识
	 */
	private void closeSwitchCheckBizInfo(String name) {
		// The switch name maps straight to its business-info entity, for example enablepur maps to
		// bd_materialpurchaseinfo.
		String entityNumber = getEntityNumber(name);
		Object pkValue = this.getModel().getDataEntity().getPkValue();
		boolean isEnableInspect = this.getModel().getDataEntity().getBoolean(name);
		// Only a saved material whose switch has just been turned off is checked; turning a switch
		// on passes without a check.
		if(StringUtils.isNotBlank(pkValue) && !NEW_NULL_FID.equals(pkValue.toString()) && !isEnableInspect){
			//验证物料业务信息，如果否存在数据
			boolean exists = QueryServiceHelper.exists(entityNumber, new QFilter[]{new QFilter("masterid","=",pkValue)});
			if(exists){
				this.getView().showTipNotification(ResManager.loadKDString("当前物料存在对应业务信息，不允许关闭。", "MaterialDataFormPlugin_8", "bd-master-formplugin"));
				this.getModel().beginInit();
				this.getModel().setValue(name,Boolean.TRUE);
				this.getModel().endInit();
			}else {
				// With no records left, the tab's cached page id is removed when the bill
				// parameter is enabled. Syncing then skips that tab, and the next load opens a
				// fresh child form.
				if(MaterialServiceHelper.getBillParameter() != null && MaterialServiceHelper.getBillParameter().isResultr()){
					switch (name){
						case "enableinv":
							getPageCache().remove(TABPAGEAP_INVENTORY);
							break;
						case "enablepur":
							getPageCache().remove(TABPAGEAP_PURCHASE);
							break;
						case "enablesale":
							getPageCache().remove(TABPAGEAP_SAL);
							break;
						case "enableproduct":
							getPageCache().remove(TABPAGEAP_MFT);
							break;
						case "enableinspect":
							getPageCache().remove(TABPAGEAP_INS);
							break;
						default:
					}
				}
				// 当用户进行了关闭质检的勾选时,需要考虑该参数下是否存在质检业务数据,如果有则提醒用户排查单据再关闭
				if ("enableinspect".equals(name)) {
					inspectMatCloseCheck();
				}
			}
		}
	}


	/**
	  *<p> 控制按钮是否可见</p>
	  * @param tabpageap tabPage页面
	  * @param status 按钮状态
	  * @param operationStatus 页面操作状态(是否有数据编辑权限)
	  */
	private void setVisible(String tabpageap, String status,OperationStatus operationStatus) {
		// Button keys are the operation prefix plus the tab key. Example: status B on salinfo
		// shows audit_salinfo and unsubmit_salinfo and hides new_salinfo, save_salinfo,
		// submit_salinfo and unaudit_salinfo.
		String newOp = "new_" + tabpageap;
		String saveOp = "save_" + tabpageap;
		String submitOp = "submit_" + tabpageap;
		String unsubmitOp = "unsubmit_" + tabpageap;
		String auditOp = "audit_" + tabpageap;
        //增加撤销审核
		String unauditOp = "unaudit_" + tabpageap;

		//查看状态隐藏全部按钮，其余按业务信息状态显示对应按钮
		if(OperationStatus.VIEW.equals(operationStatus)) {
			this.getView().setVisible(Boolean.FALSE, newOp, saveOp, submitOp, unsubmitOp, auditOp, unauditOp);
		} else if(STATUS_A.equals(status)){
			this.getView().setVisible(Boolean.TRUE, saveOp,submitOp);
			this.getView().setVisible(Boolean.FALSE, newOp, unsubmitOp,auditOp,unauditOp);
		}else if(STATUS_B.equals(status)){
			this.getView().setVisible(Boolean.TRUE, auditOp,unsubmitOp);
			this.getView().setVisible(Boolean.FALSE, newOp, saveOp,submitOp, unauditOp);
		}else if (STATUS_C.equals(status)){
			//增加撤销审核按钮逻辑
            this.getView().setVisible(Boolean.TRUE, unauditOp);
            this.getView().setVisible(Boolean.FALSE, newOp, submitOp,saveOp,auditOp,auditOp,unsubmitOp);
        }
        this.getView().updateView(tabpageap);
	}


	/**
	 * 通过页签标识或开关标识获取业务信息实体标识
	 * @param context 页签标识或开关标识
	 * @return 页签对应的物料业务信息实体标识
	 */
	private String getEntityNumber(String context){
		// Accepts either a tab key or a switch field name. The cal and plan entities are reachable
		// only by tab key, and the plan key gives mpdm_materialplan, which callers change to
		// bd_materialplan.
		if(TABPAGEAP_INVENTORY.equals(context) || "enableinv".equals(context)){
			return "bd_materialinventoryinfo";
		}else if(TABPAGEAP_PURCHASE.equals(context) || "enablepur".equals(context)){
			return "bd_materialpurchaseinfo";
		}else if(TABPAGEAP_SAL.equals(context) || "enablesale".equals(context)){
			return "bd_materialsalinfo";
		}else if(TABPAGEAP_MFT.equals(context) || "enableproduct".equals(context)){
			return "bd_materialmftinfo";
		}else if(TABPAGEAP_INS.equals(context) || "enableinspect".equals(context)){
			return "bd_inspect_cfg";
		}else if(TABPAGEAP_CAL.equals(context)){
			return "bd_materialcalinfo";
		}else if(TABPAGEAP_PLAN.equals(context)){
			return "mpdm_materialplan";
		}else {
			return null;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		// The "baseunit" callback opens a single-select list of measure units.
		if ("baseunit".equals(callBackId)) {
			ListShowParameter createShowListForm = ShowFormHelper.createShowListForm("bd_measureunits",false);
			createShowListForm.setCloseCallBack(new CloseCallBack(this,"baseunit"));
			this.getView().showForm(createShowListForm);
		}
	}
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // Only the unit-picker callback is handled; other action ids are ignored here.
        if (CLOSECALLBACK_SELECTMUS.equals(actionId)) {
            try (TraceSpan trace = Tracer.create(MaterialDataFormPlugin.class.getSimpleName(), "showUintInfo")) {
                showUintInfo(e);
            }
        }
    }

	private void showUintInfo(ClosedCallBackEvent e) {
		ListSelectedRowCollection col = (ListSelectedRowCollection)e.getReturnData();
		if (col == null || col.size() == 0) {
			// 选中单据为空
			return;
		}
		int rowCount = this.getModel().getEntryRowCount("entryentity");
		// The ids already in the entry are gathered into a set, so a unit picked twice is not
		// added again.
		Set<Long> muids = new HashSet<>(rowCount);
		for (int i = 0; i < rowCount; i++) {
			DynamicObject mu =
					(DynamicObject)getModel().getValue("measureunitid", i);
			muids.add(mu.getLong("id"));
		}
		List<Long> muidsToAdd = new ArrayList<>();
		for (ListSelectedRow row : col) {
			Long muid = (Long)row.getPrimaryKeyValue();
			if (!muids.contains(muid)) {
				muidsToAdd.add(muid);
			}
		}
		if (muidsToAdd.size() > 0) {
			// New rows are appended after the existing ones, which is why every write below uses
			// index i + rowCount. Example: with 2 rows and 3 picked units, one of them already
			// present, rows 2 and 3 are added.
			getModel().batchCreateNewEntryRow("entryentity",
					muidsToAdd.size());
			DynamicObject baseUnit =
					(DynamicObject)getModel().getValue("baseunit");

			// Values are written inside beginInit and endInit, so these writes do not run
			// propertyChanged; in particular, the numerator and denominator warnings are not sent
			// for new rows.
			this.getModel().beginInit();
			for (int i = 0; i < muidsToAdd.size(); i++) {
				long srcmuid = muidsToAdd.get(i);
				long desmuid = baseUnit.getLong("id");
				getModel().setValue("measureunitid", srcmuid, i + rowCount);
				getModel().setValue("desmuid", desmuid, i + rowCount);

				// 设置当前单位精度
				DynamicObject queryOne =
						BusinessDataServiceHelper.loadSingleFromCache("bd_measureunits", "precision",
								new QFilter[]{new QFilter("id", "=", srcmuid)});
				if (queryOne != null) {
					getModel().setValue("precision", queryOne.get("precision"), i + rowCount);
				}

				// 计算转换率
				DynamicObject unitConvert = getUnitConvert(srcmuid, desmuid);
				if (unitConvert != null) {
					getModel().setValue("numerator",
							unitConvert.get("numerator"), i + rowCount);
					getModel().setValue("denominator",
							unitConvert.get("denominator"), i + rowCount);
				}
			}
			getModel().endInit();
			this.getView().updateView("entryentity");
		}
	}

	/**
	 * 获取单位转换率
	 *
	 * @param srcmuid 源单位
	 * @param desmuid 基本单位
	 * 
	 * @return 转换率Entity
	 */
	private DynamicObject getUnitConvert(long srcmuid, long desmuid) {
		DynamicObject result = null;
		// Looks up the cached conversion record whose source and target units match exactly; the
		// direction matters, because the query does not try the reverse pair.
		QFilter[] filters = new QFilter[] {new QFilter("srcmuid", "=", srcmuid),
				new QFilter("desmuid", "=", desmuid)};
		result = BusinessDataServiceHelper.loadSingleFromCache("bd_measureunitconv",
				"numerator, denominator, converttype"
				, filters);
		return result;
	}

	/**
	 * 赋值转换率
	 *
	 * @param materialid 物料id
	 */
	private void setUnitConvert(String materialid) {
		// A new material has no stored units, so the entry is left untouched.
		if (null == materialid || NEW_NULL_FID.equals(materialid)) {
			return;
		}
		// The entry is cleared before loading, so a material with no stored units ends up with an
		// empty entry.
		this.getModel().deleteEntryData("entryentity");
		QFilter[] filters =
				new QFilter[] {new QFilter("materialid", "=", Long.valueOf(materialid))};

		String selectFields = "id,measureunitid.id,denominator,numerator,converttype,appscen,precision";
		Map<Object, DynamicObject> multimeasureunits = BusinessDataServiceHelper.loadFromCache("bd_multimeasureunit",
				selectFields, filters);
		if (multimeasureunits != null && multimeasureunits.size() > 0) {
			this.getModel().beginInit();
			this.getModel().batchCreateNewEntryRow("entryentity", multimeasureunits.size());
			int index = 0;
			// Rows follow the iteration order of the returned map. Each row targets the current
			// base unit and keeps the stored row id in unitconvertid.
			for (DynamicObject object : multimeasureunits.values()) {
				getModel().setValue("measureunitid", object.get("measureunitid.id"), index);
				getModel().setValue("denominator", object.get("denominator"), index);
				getModel().setValue("numerator", object.get("numerator"), index);
				getModel().setValue("converttype", object.get("converttype"), index);
				getModel().setValue("appscen", object.get("appscen"), index);
				getModel().setValue("desmuid", getModel().getValue("baseunit"), index);
				getModel().setValue("precision", object.get("precision"), index);
				getModel().setValue("unitconvertid", object.get("id"), index);
				index++;
			}
			this.getModel().endInit();
			this.getView().updateView("entryentity");
		}


	}
	
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
		Object materialId = this.getModel().getDataEntity().getPkValue();
		// Without a material key, none of the filters below are applied.
		if (materialId == null) {
			return;
		}

       	if("auxptyunit".equals(fieldKey)){
			//辅助单位F7选择
			DynamicObject baseUnit = (DynamicObject)this.getModel().getValue("baseunit");
           	if(baseUnit == null){
				this.getView().showTipNotification(ResManager.loadKDString("请先设置基本单位。","MaterialDataFormPlugin_0", "bd-master-formplugin"));
				e.setCancel(true);
				return;
			}
			// The base unit id passed to the auxiliary-unit filter comes from GroupStandardUtils,
			// not directly from getPkValue.
			Long baseUnitId = GroupStandardUtils.getDataByType(baseUnit);
        	MaterialServiceHelper.addAuxptyUnitbeforeF7Select(this.getModel(),e,baseUnitId);

        }else if("auxpty".equals(fieldKey)){
			//动态设置辅助属性的过滤条件
        	MaterialServiceHelper.addAuxptyInfobeforeF7Select(this.getModel(),e);

		} else if ("standardid".equals(fieldKey)) {
			// 分类标准过滤
			GroupStandardHelper.addGroupStandardbeforeF7Select(this.getModel(),getType(),e);

        }else if ("groupid".equals(fieldKey)) {
            //物料分组过滤
			groupStandardHelper.addGroupbeforeF7Select(getModel(), e, getType());
		} else if ("productfamily".equals(fieldKey) && this.getModel().getDataEntity().getDynamicObject("productline") != null
				&& this.getModel().getDataEntity().getDynamicObject("productline").containsProperty("producthierarchy")
				&& this.getModel().getDataEntity().getDynamicObject("productline").getDynamicObject("producthierarchy") != null) {
			// 产品族按产品线过滤
			QFilter qfilter = new QFilter("producthierarchy.parent", "in", this.getModel().getDataEntity().getDynamicObject("productline").getDynamicObject("producthierarchy").getPkValue());
			((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qfilter);
		} else if ("productseries".equals(fieldKey) && this.getModel().getDataEntity().getDynamicObject("productfamily") != null
				&& this.getModel().getDataEntity().getDynamicObject("productfamily").containsProperty("producthierarchy")
				&& this.getModel().getDataEntity().getDynamicObject("productfamily").getDynamicObject("producthierarchy") != null) {
			// 产品系列按产品族过滤
			QFilter qfilter = new QFilter("producthierarchy.parent", "in", this.getModel().getDataEntity().getDynamicObject("productfamily").getDynamicObject("producthierarchy").getPkValue());
			((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qfilter);
		} else if ("productmodel".equals(fieldKey) && this.getModel().getDataEntity().getDynamicObject("productseries") != null
				&& this.getModel().getDataEntity().getDynamicObject("productseries").containsProperty("producthierarchy")
				&& this.getModel().getDataEntity().getDynamicObject("productseries").getDynamicObject("producthierarchy") != null) {
			// 产品型号按产品系列过滤
			QFilter qfilter = new QFilter("producthierarchy.parent", "in", this.getModel().getDataEntity().getDynamicObject("productseries").getDynamicObject("producthierarchy").getPkValue());
			((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qfilter);
		}
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // The parent page is read without its plugins, only to reach its page cache.
        IFormView parentView =
            getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        if (parentView != null) {
            IPageCache pageCache = parentView.getService(IPageCache.class);
            // 从物料列表传过来的数据，pageCache丢失了再去当前页面的缓存取
            String copyMatId = pageCache.get("copyMatId");
            // The source material id comes from the parent's cache, or else from this page's
            // cache. One of them must hold it, because Long.valueOf fails on null.
            if(copyMatId == null){
                copyMatId = this.getPageCache().get("copyMatId");
            }
            // 获取复制行信息
			String selectFields = "id,measureunitid.id,denominator,numerator,converttype,appscen,precision";
			Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache("bd_multimeasureunit",
					selectFields,
					new QFilter[]{new QFilter("materialid", "=", Long.valueOf(copyMatId))});
			if (datas == null || datas.size() == 0) {
				return;
			}
            // The copied entry is replaced only when the source material has unit rows. Each
            // copied row targets this form's base unit, which must be set.
            getModel().deleteEntryData("entryentity");
            getModel().batchCreateNewEntryRow("entryentity", datas.size());
            int i = 0;
            DynamicObject baseUnit = (DynamicObject)getModel().getValue("baseunit");
            for (Map.Entry<Object, DynamicObject> entry : datas.entrySet()) {
				getModel().setValue("denominator", entry.getValue().get("denominator"), i);
                getModel().setValue("measureunitid", entry.getValue().get("measureunitid.id"), i);
                getModel().setValue("numerator", entry.getValue().get("numerator"), i);
				getModel().setValue("desmuid", baseUnit.getLong("id"), i);
				getModel().setValue("converttype", entry.getValue().get("converttype"), i);
				getModel().setValue("appscen", entry.getValue().get("appscen"), i);
				getModel().setValue("precision", entry.getValue().get("precision"), i);
				getModel().setValue("unitconvertid", entry.getValue().get("id"), i);
				i++;
            }
        }
    }
    
    
    
}
