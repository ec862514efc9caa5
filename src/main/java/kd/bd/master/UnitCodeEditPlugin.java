/*
 * Ties the form's create organization to the organization the parent page cached as createOrg: new
 * data takes that value, and on binding the save button is disabled unless both ids match as
 * strings.
 */
package kd.bd.master;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 统一编码源基础资料编辑态插件
 */
public class UnitCodeEditPlugin extends AbstractBasePlugIn {

	public static final String PGCACHE_CREATEORG = "createOrg";
	public static final String PROP_CREATE_ORG = "createorg";
	public static final String BTN_SAVE = "button_save";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
		if (parentView != null) {
			IPageCache pageCache = parentView.getService(IPageCache.class);
			String createOrg = pageCache.get(PGCACHE_CREATEORG);
			// The cached string id is set directly; with no parent view the field stays unset, but
			// the changed flag is still cleared.
			this.getModel().setValue(PROP_CREATE_ORG, createOrg);
		}
		// 清除修改标志
		this.getModel().setDataChanged(false);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
		if (parentView != null) {
			IPageCache pageCache = parentView.getService(IPageCache.class);
			String createOrg = pageCache.get(PGCACHE_CREATEORG);
			Object value = this.getModel().getValue(PROP_CREATE_ORG);
			// Only a DynamicObject or a Long yields an id, and any other value leaves createorg
			// blank, which disables saving. For example, a Long 100 against a cached "100" leaves
			// save alone, while a missing cache entry disables it.
			String createorg = "";
			if (value instanceof DynamicObject) { // 录入界面
				createorg = ((DynamicObject) value).getPkValue().toString();
			} else if (value instanceof Long) {
				createorg = ((Long) value).toString();
			}
			// 创建组织与父页面组织不一致时禁止保存
			if (StringUtils.isBlank(createorg) || StringUtils.isBlank(createOrg)||!createorg.equals(createOrg)) {
				this.getView().setEnable(false, BTN_SAVE);
			}

		}

	}

}
