package kd.bd.master.list;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 主数据列表插件基类：业务组织过滤与主数据列表数据
 */
public abstract class MasterDataListBaseFormPlugin extends AbstractListPlugin {

	/**
	 * 主数据实体标识
	 */
	protected abstract String getType();

	/**
	 * The business-organisation column, which keeps the list's organisation in the page cache
	 * (createOrg), as on the group-standard lists.
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// The helper plugin gets this view, so its filter column and the createOrg it caches
		// belong to this list.
		GroupStandardTempListPlugin orgColumn = new GroupStandardTempListPlugin();
		orgColumn.setView(this.getView());
		orgColumn.filterContainerInit(args);
	}

	/**
	 * Copying a record keeps its key for the copy, which takes its units from it.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		BillList billList = this.getView().getControl("billlistap");
		// Nothing is stored when no row is selected, which leaves any earlier copyMatId in place.
		// With several rows selected, only the first is kept.
		if ("copy".equals(((FormOperate) args.getSource()).getOperateKey()) && !billList.getSelectedRows().isEmpty()) {
			this.getPageCache().put("copyMatId", String.valueOf(billList.getSelectedRows().get(0).getPrimaryKeyValue()));
		}
	}

	/**
	 * The master data the list's organisation may use.
	 */
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		String createOrg = this.getPageCache().get("createOrg");
		// A blank cache entry means no organisation filter. Text that is not a number throws
		// NumberFormatException.
		Long orgId = StringUtils.isBlank(createOrg) ? null : Long.valueOf(createOrg);
		// A new provider is built for each list load, so it uses the organisation cached at that
		// moment.
		args.setListDataProvider(new MasterListDataProvider(getType(), orgId, this.getView()));
	}
}
