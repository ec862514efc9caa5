/*
 * Static factories for the parameters used to open a base-data form, a bill form by key, a dynamic
 * form or a list. Each sets the form id and the open style's show type, then sets the status,
 * caption, key, custom params or close callback it takes. getListShowParameterCcb builds on
 * getListShowParameter and adds only the callback.
 */
package kd.bd.master.util;

import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * 界面显示参数
 */
public class FormShowParameterUtil {

	/**
	 * A base-data form, new or to view.
	 */
	public static BaseShowParameter getShowParamter(String formId, boolean isAddNew, ShowType showType) {
		BaseShowParameter parameter = new BaseShowParameter();
		parameter.setFormId(formId);
		parameter.getOpenStyle().setShowType(showType);
		// false opens the form in VIEW status, not in an editable status.
		parameter.setStatus(isAddNew ? OperationStatus.ADDNEW : OperationStatus.VIEW);
		return parameter;
	}

	/**
	 * The form of a record, or a new one for a null key.
	 */
	public static BillShowParameter createFormShowParameter(String formId, Object pkId, String caption, ShowType showType, OperationStatus status) {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(formId);
		// The key and the status are set independently; the status always comes from the caller,
		// whatever the key is.
		parameter.setPkId(pkId);
		parameter.setCaption(caption);
		parameter.getOpenStyle().setShowType(showType);
		parameter.setStatus(status);
		return parameter;
	}

	/**
	 * A dynamic form with its custom params and close callback where given.
	 */
	public static FormShowParameter getDynamicForm(String formId, Map<String, Object> customParams, CloseCallBack closeCallBack, ShowType showType, String caption) {
		FormShowParameter fsp = new FormShowParameter();
		fsp.getOpenStyle().setShowType(showType);
		fsp.setFormId(formId);
		fsp.setCaption(caption);
		// A null argument leaves the parameter's own default in place instead of setting null.
		if (customParams != null) {
			fsp.setCustomParams(customParams);
		}
		if (closeCallBack != null) {
			fsp.setCloseCallBack(closeCallBack);
		}
		return fsp;
	}

	/**
	 * The list of a bill form; the F7 list (bos_listf7) picks records.
	 */
	public static ListShowParameter getListShowParameter(String billFormId, String formId, ShowType showType, String targetKey) {
		ListShowParameter lsp = new ListShowParameter();
		lsp.setBillFormId(billFormId);
		lsp.setFormId(formId);
		// Only the exact form id "bos_listf7" makes the list a lookup; any other list form opens
		// as a plain list.
		lsp.setLookUp("bos_listf7".equals(formId));
		lsp.getOpenStyle().setShowType(showType);
		// targetKey is passed through unchanged, null included.
		lsp.getOpenStyle().setTargetKey(targetKey);
		return lsp;
	}

	public static ListShowParameter getListShowParameterCcb(String billFormId, String formId, ShowType showType, String targetKey, CloseCallBack closeCallBack) {
		ListShowParameter lsp = getListShowParameter(billFormId, formId, showType, targetKey);
		// Unlike getDynamicForm, the callback is set even when it is null.
		lsp.setCloseCallBack(closeCallBack);
		return lsp;
	}
}
