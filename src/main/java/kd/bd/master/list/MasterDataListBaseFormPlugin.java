package kd.bd.master.list;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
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
		GroupStandardTempListPlugin orgColumn = new GroupStandardTempListPlugin();
		orgColumn.setView(this.getView());
		orgColumn.filterContainerInit(args);
	}

	/**
	 * The master data the list's organisation may use.
	 */
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		String createOrg = this.getPageCache().get("createOrg");
		Long orgId = StringUtils.isBlank(createOrg) ? null : Long.valueOf(createOrg);
		args.setListDataProvider(new MasterListDataProvider(getType(), orgId, this.getView()));
	}
}
