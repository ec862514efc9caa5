/*
 * Maintains a control table that ties a chosen bill (the "object" field) to entry rows, each
 * pairing a customer or supplier base data type with a bill operation, a filter condition and a
 * matching field. Which fields are editable in each row follows that row's base data type, and the
 * status field stays locked whenever rows are bound or saved. Clicking the condition or matachname
 * field opens a helper-built dialog, and closedCallBack uses the dialog's action id to write the
 * result into the current entry row. After a successful save, the saved primary keys go to the
 * helper's updateOpBizRuleSet, and the operation dropdown is rebuilt from the selected bill's
 * metadata.
 */
package kd.bd.master;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bd.master.helper.BillopcontrolHelper;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * 
* @ClassName: BillopcontrolFormPlugin
* @Description: 业务单据操作控制表
 */
public class BillopcontrolFormPlugin extends AbstractBasePlugIn{



	/** 标签分组 条件 **/
	private final static String CONDITION_CONTENT="condition_content";

	/** 标签分组 属性 **/
	private final static String PROPERTY_CONTENT="property_content";
	
	/**
	 * One helper per plugin instance builds both dialog parameters, resolves property keys and
	 * receives the saved keys after a save.
	 */
	private BillopcontrolHelper billopcontrolHelper = new BillopcontrolHelper();

	
	/**
     * 注册界面监听
     * @param e
     */
	@Override
	public void registerListener(EventObject e)
	{
		super.registerListener(e);
		// These two fields are edited through dialogs, so click() handles them instead of direct
		// input.
		this.addClickListeners("condition","matachname");

	}

	/**
     * 界面加载完成并开始绑定数据时触发
     * @param e
     */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// A preset record locks the bill field, so its rows can never be moved to another bill.
		Boolean ispreset = model.getDataEntity().getBoolean("ispreset");
		//判断是否含有系统预置样例样式
		if (ispreset) {
			view.setEnable(false,"object");
		}
		//遍历分录行，设置各字段可编辑状态
		DynamicObjectCollection collection = model.getDataEntity().getDynamicObjectCollection("entryentity");
		if (collection != null && collection.size() > 0) {
			for (int i = 0; i < collection.size(); i++) {
				DynamicObject basedatatype = collection.get(i).getDynamicObject("basedatatype");
				// The bill is the same for every row; without it no operation list exists, so the
				// row's operation cell stays disabled.
				DynamicObject object = (DynamicObject) model.getValue("object");
					//如果单据类型为空
				if (object == null) {
					view.setEnable(false,i,"billoperation");
				}else {
					view.setEnable(true, i, "billoperation");
					//按所选单据重新设置操作下拉项
					reSetOpSelect(view);
				}
				if(basedatatype == null) {
					// A row without a base data type has condition, matching field, both
					// whitelists and status disabled until a type is picked.
					setEnable(view, i);
				}else {
					//已选基础资料类型时，条件与匹配字段可编辑
					view.setEnable(true, i, "condition");
					view.setEnable(true, i, "matachname");
					// Only the whitelist of the row's own type is editable; any other type number
					// leaves both whitelists as they were.
					if ("bd_customer".equals( basedatatype.getString("number"))) {
						view.setEnable(true, i, "cuswhitelist");
						view.setEnable(false, i, "supwhitelist");
					} else if ("bd_supplier".equals(basedatatype.getString("number"))) {
						view.setEnable(true, i, "supwhitelist");
						view.setEnable(false, i, "cuswhitelist");
					}
				}
				// The status field is filled from the base data type in propertyChanged, so it is
				// never edited by hand.
				view.setEnable(false, i,"statusfield");
			}
		}
	}

	/**
	 * Disables the five type-dependent cells of row i; used for rows without a type, for new rows
	 * and after a bill change.
	 */
	private void setEnable(IFormView view, int i) {
		view.setEnable(false, i,"condition");
		view.setEnable(false, i,"matachname");
		view.setEnable(false,i,"supwhitelist");
		view.setEnable(false,i,"cuswhitelist");
		view.setEnable(false,i,"statusfield");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e)
	{
		super.propertyChanged(e);
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		ChangeData[] changeSet = e.getChangeSet();
		IDataEntityProperty property = e.getProperty();
		String propertyName = property.getName();
		// Entry-field changes are applied to the current entry row, and only the first entry of
		// the change set is read.
		int rowIndex = model.getEntryCurrentRowIndex("entryentity");
		Object newValue = changeSet[0].getNewValue();
		Object oldValue = changeSet[0].getOldValue();

		switch (propertyName)
		{
			case "basedatatype":{
				// 选择的基础资料为空时不处理
				if (newValue == null) {
					return;
				}
				if ("bd_customer".equals(((DynamicObject) newValue).getString("number"))) {
					view.setEnable(false, rowIndex, "supwhitelist");
					view.setEnable(true, rowIndex, "cuswhitelist");
					view.setEnable(true, rowIndex, "condition");
					view.setEnable(true, rowIndex, "matachname");
					// The status label comes from a localized resource, and the other type's
					// whitelist is cleared so a customer row never keeps a supplier whitelist.
					model.setValue("statusfield",ResManager.loadKDString("客户状态","BillopcontrolFormPlugin_1","bd-master-formplugin"),rowIndex);
					model.setValue("supwhitelist", null, rowIndex);
				} else if ("bd_supplier".equals(((DynamicObject) newValue).getString("number"))) {
					view.setEnable(false, rowIndex, "cuswhitelist");
					view.setEnable(true, rowIndex, "supwhitelist");
					view.setEnable(true, rowIndex, "condition");
					view.setEnable(true, rowIndex, "matachname");
					model.setValue("statusfield",ResManager.loadKDString("供应商状态","BillopcontrolFormPlugin_2","bd-master-formplugin"),rowIndex);
					model.setValue("cuswhitelist", null, rowIndex);
				}
				// Switching from one type to another clears the matching field, because it was
				// checked against the old type; a first pick (old value null) keeps it.
				if (oldValue != null) {
					model.setValue("matachname", null, rowIndex);
					model.setValue("matachfiled", null, rowIndex);
				}
				break;
			}
			case "object":{
				// Replacing one bill with another deletes every row and adds one empty row, since
				// conditions and matching fields refer to the old bill's fields; rowIndex then
				// points to that new row.
				if (oldValue != null) {
					this.getModel().deleteEntryData("entryentity");
					rowIndex = this.getModel().createNewEntryRow("entryentity");
				}
				if (newValue != null) {
					view.setEnable(true, rowIndex, "billoperation");
					setEnable(view, rowIndex);
				}
				// Runs even when the bill is cleared, in which case getOperationItems yields no
				// list.
				reSetOpSelect(view);	
				break;
			}
			case "condition":{
				// 判断之前是否有值，清空的时候清空内部存储的值
				if (oldValue != null && StringUtils.isNotEmpty(oldValue.toString())) {
					if (newValue == null || StringUtils.isEmpty(newValue.toString()))
					{
						model.setValue("conditionjson", null, rowIndex);
						model.setValue("conditionjson_tag", null, rowIndex);
					}
				}
				break;
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// A row added by the newentry operation starts locked like a row without a type, with the
		// operation cell following whether a bill is set.
		if ("newentry".equals(operateKey)) {
			int rowIndex = model.getEntryCurrentRowIndex("entryentity");
			setEnable(view, rowIndex);
			DynamicObject object = (DynamicObject) model.getValue("object");
			if(object == null) {
				view.setEnable(false,rowIndex, "billoperation");
			}else {
				view.setEnable(true,rowIndex, "billoperation");
			}
		} else if ("save".equals(operateKey)) {
			// After save, each row's status cell is locked again and the other type's whitelist
			// disabled; rows of other types only get the status lock.
			DynamicObjectCollection entitys = (DynamicObjectCollection) model.getValue("entryentity");
			if (entitys != null && entitys.size() > 0) {
				for (int i = 0; i < entitys.size(); i++) {
					DynamicObject basedataType = entitys.get(i).getDynamicObject("basedatatype");
					view.setEnable(false,i, "statusfield");
					if(basedataType != null &&"bd_customer".equals(basedataType.getString("number"))) {
						view.setEnable(false,i, "supwhitelist");
					}else if(basedataType != null &&"bd_supplier".equals(basedataType.getString("number"))) {
						view.setEnable(false,i, "cuswhitelist");
					}
				}
			}
			// The helper is called only when the operation succeeded, with the primary keys of the
			// saved records.
			if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
				List<Object> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
				billopcontrolHelper.updateOpBizRuleSet(successPkIds);
			}
		}
	}
	//自定义控件被点击态
	@Override
	public void click(EventObject evt)
	{
		super.click(evt);
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		Control control = (Control) evt.getSource();
		String fieldKey = control.getKey();

		// Both dialogs list the bill's fields, so nothing opens until a bill is chosen.
		DynamicObject bill = model.getDataEntity().getDynamicObject("object");
		if (bill == null) {
			view.showTipNotification(ResManager.loadKDString(
				"请先选择业务单据。", "BillopcontrolFormPlugin_0", "bd-master-formplugin"));
			return;
		}
		switch (fieldKey)
		{
			case "condition":{
				clickTgtFilterCondition(model, view, bill);
				break;
			}
			case "matachname":{
				int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
				// The matching-field dialog needs the row's base data type, because closedCallBack
				// checks the picked field against it.
				Object object = model.getValue("basedatatype",rowIndex);
				 if (object != null) {
					clickTgtMatchField(model, control, view, bill);
						break;
					}
				 view.showTipNotification(ResManager.loadKDString(
							"请先选择基础资料类型。", "BillopcontrolFormPlugin_4", "bd-master-formplugin"));
				 break;
			}
		}
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		String returnData = (String) closedCallBackEvent.getReturnData();
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// A missing action id or missing return data ends handling with no change to the row.
		if (actionId == null || returnData == null)
		{
			return;
		}
		int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
		switch (actionId)
		{
			//处理过滤条件
			case CONDITION_CONTENT:{
				// The dialog returns a serialized CRCondition; its exprTran is the readable
				// expression stored in the condition cell.
				CRCondition condition = SerializationUtils.fromJsonString(returnData, CRCondition.class);
				String exprTran = condition.getExprTran();
				// Text of 250 or more characters keeps its first 246 and gains "...": a
				// 300-character expression becomes 249 characters, while a 249-character one is
				// kept whole.
				int max = 250;
				if (exprTran != null && exprTran.length() >= max) {
					exprTran = exprTran.substring(0, max - 4) + "...";
				}
				model.setValue("condition", exprTran,rowIndex);
				if(StringUtils.isNotEmpty(exprTran)){
					// conditionjson gets the shown, possibly shortened text, and conditionjson_tag
					// the full serialized condition that clickTgtFilterCondition passes back to
					// reopen the dialog.
					model.setValue("conditionjson", exprTran, rowIndex);
					model.setValue("conditionjson_tag", returnData, rowIndex);
				}else{
					model.setValue("conditionjson", null, rowIndex);
					model.setValue("conditionjson_tag", null, rowIndex);
				}
				break;
			}
			case PROPERTY_CONTENT:{
				// A null or empty selection returns without change; only the first selected field
				// is used, with id as key and text as display name.
				if (JSON.parseArray(returnData) == null) {
					return;
				}
				if (JSON.parseArray(returnData).size() == 0) {
					return;
				}
				JSONObject jsonObject = JSON.parseArray(returnData).getJSONObject(0);
				Object sourceFieldKey = jsonObject.get("id");
				Object sourceFieldName = jsonObject.get("text");
				//首先判断所选择字段与单据主实体对象内的某个字段是否相同
				//根据单据类型找到实体类型
				DynamicObject object =  (DynamicObject) model.getValue("object");
				String entityName = object.getString("number");
				MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
				//根据字段名去实体里面找到所选择的字段（有可能是基础资料字段）
				String key = sourceFieldKey.toString();
				//分录里基础资料新key
				String [] splitKey = key.split("\\.");
				StringBuilder sourceFieldKeyNew = new StringBuilder();
				boolean flag  = false;
				if(splitKey.length > 1){
					String firstKey = splitKey[0];
					IDataEntityProperty p = entityType.findProperty(firstKey);
					if(p instanceof  SubEntryProp){
						sourceFieldKeyNew.append(p.getParent().getName());
						sourceFieldKeyNew.append('.');
						sourceFieldKeyNew.append(sourceFieldKey);
						flag = true;
					}
				}
				// The type check looks up only the last segment of the key.
				IDataEntityProperty property = entityType.findProperty(splitKey[splitKey.length-1]);
				//判断是否是多类别基础资料，如果是的话，把他的类型属性字段查找出来，然后判断这个类型里面有没有所选的基础资料类型，如果有匹配成功
				if(property instanceof ItemClassProp){
					ItemClassProp  bdProp = (ItemClassProp) property;
					String typePropName = bdProp.getTypePropName();
					// A multi-type field matches when its type property lists the row's base data
					// type among its item types.
					ItemClassTypeProp typeProperty = (ItemClassTypeProp) entityType.findProperty(billopcontrolHelper.getLastKey(typePropName));
					if(typeProperty!=null){
						Map<String, DynamicObjectType> itemType = typeProperty.getItemTypes();
						DynamicObject basedatatype = (DynamicObject)model.getValue("basedatatype",rowIndex);
						if (itemType != null && itemType.size() > 0) {
							for (Map.Entry<String, DynamicObjectType> entry : itemType.entrySet()) {
								if (entry.getKey().equals(basedatatype.getString("number"))) {
									model.setValue("matachname", sourceFieldName);
									if(flag){
										model.setValue("matachfiled", sourceFieldKeyNew.toString());
									}else{
										model.setValue("matachfiled", sourceFieldKey);
									}
									// Returning here skips the mismatch error below.
									return;
								}
							}
						}
					}

				}else if(property instanceof BasedataProp){
					BasedataProp  bdProp =  (BasedataProp)property;
					// For a plain base data field, the complex type name is the referenced entity
					// number, which must be bd_supplier or bd_customer and equal the row's type.
					IDataEntityType bdType = bdProp.getComplexType();
					String entityNumber = bdType.getName();
					//所选字段基础资料类型等于基础资料选择 并且 两个字段基础资料类型匹配
					DynamicObject basedatatype = (DynamicObject)model.getValue("basedatatype",rowIndex);
					if(basedatatype.getString("number").equals("bd_supplier") && entityNumber.equals("bd_supplier")
						|| basedatatype.getString("number").equals("bd_customer") && entityNumber.equals("bd_customer")){
						model.setValue("matachname", sourceFieldName);
						if(flag){
							model.setValue("matachfiled", sourceFieldKeyNew.toString());
						}else{
							model.setValue("matachfiled", sourceFieldKey);
						}
						return;
					}
				}
				//否则不匹配
				view.showErrorNotification(ResManager.loadKDString(
					"基础资料类型与单据匹配字段类型不一致，请重新选择。", "BillopcontrolFormPlugin_3", "bd-master-formplugin"));
				break;

			}
		}
	}

   //打开条件规则
	private void clickTgtFilterCondition(IDataModel model, IFormView view, DynamicObject bill) {
	
		int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
		// 获取table内条件字段内容
		Object conditionJson = model.getValue("conditionjson_tag",rowIndex);
		// The stored serialized condition is handed to the dialog so it reopens with it, and the
		// CONDITION_CONTENT callback routes the result to closedCallBack.
		FormShowParameter param = billopcontrolHelper.getConditionParam(new CloseCallBack(this, CONDITION_CONTENT),bill.getString("number"), conditionJson);

		// 添将自定义插件，去除无关数据
		param.addCustPlugin(BillOpConditionHiddenPlugin.class.getName());
		view.showForm(param);
	}

	/**
	 * 自定义标签属性被点击
	 *
	 * @param model
	 * @param control
	 * @param view
	 * @param bill
	 */
	private void clickTgtMatchField(IDataModel model, Control control, IFormView view, DynamicObject bill)
	{
		// The PROPERTY_CONTENT callback sends the chosen field back to closedCallBack, with the
		// field list built from the bill number.
		FormShowParameter showParameter = billopcontrolHelper.getSelectParams(new CloseCallBack(this, PROPERTY_CONTENT),bill.getString("number"));

		//打开字段选择界面
		view.showForm(showParameter);
	}


	/**
	 * 重新设置下拉菜单项
	 *
	 * @param view
	 */
	public void reSetOpSelect(IFormView view)
	{
		IDataModel model = view.getModel();
		List<ComboItem> ops = getOperationItems(model);

		// The items are set on the billoperation combo as a whole, so every row offers the same
		// operations.
		ComboEdit edit = view.getControl("billoperation");
		edit.setComboItems(ops);
	}

	/**
	 * 获取元数据样例支持的操作
	 *
	 * @param model
	 * @return
	 */
	private List<ComboItem> getOperationItems(IDataModel model){
		DynamicObject object = (DynamicObject) model.getValue("object");
		if (object == null) {
			return null;
		}
		String formId = (String) object.get("number");
		List<Map<String,Object>> ops = EntityMetadataCache.getDataEntityOperate(formId);
		List<ComboItem> operationItems = new ArrayList<>();
		for (Map<String,Object> op : ops)
		{
			String opType = (String) op.get("type");
			// Only entity operations of type audit, save or submit are listed, labelled by their
			// localized name with the operation key as value; a bill offering save, submit, audit
			// and delete gives three items.
			if(OperationTypeCache.isEntityOperation(opType)){
				if ("audit".equals(opType)|| "save".equals(opType)|| "submit".equals(opType))
				operationItems.add(new ComboItem(LocaleString.fromMap((Map)op.get("name")), (String) op.get("key")));
			}
		}
		return operationItems;
	}

}
