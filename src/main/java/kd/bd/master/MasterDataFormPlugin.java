package kd.bd.master;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

/**
 * 主数据编辑界面插件基类（物料）：与客户、供应商共用页签、地址与分录过滤
 */
public abstract class MasterDataFormPlugin extends MasterDataBaseFormPlugin {

	/**
	 * Copying the record keeps its key for the copy, which takes its units from it.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The source pk is stored as a string under copyMatId in the page cache, where the copied
		// form can read it.
		if ("copy".equals(((FormOperate) args.getSource()).getOperateKey())) {
			this.getPageCache().put("copyMatId", String.valueOf(this.getModel().getDataEntity().getPkValue()));
		}
	}
}
