/*
 * Replaces the supplier site list's columns and data source with custom ones. filterContainerInit
 * drops the use-organization common filter. setFilter removes id filters and caches the creation
 * organization, taken from the show parameter's use org or from a manual createorg filter. The
 * inner data provider builds SQL through MasterSiteHelper from the remaining filters and that
 * cached organization, then runs it on the basedata route. It caches the row count under "size",
 * batch-loads the organizations and returns one page as bd_suppliersite objects. getData depends
 * on the organization cached by setFilter, and getDataCount depends on the count cached by
 * getData.
 */
package kd.bd.master.list;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.master.helper.MasterSiteHelper;
import kd.bd.master.service.SupplierListService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.MainEntityType;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.SeqColumnType;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class SupplierSiteListFormPlugin extends AbstractListPlugin {
	/**
	 * Page cache key for the total row count of the last getData query; getDataCount parses it as
	 * an int.
	 */
	private final static String SIZE = "size";

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// Any common filter column on useorg.id is removed, so the use organization cannot be
		// chosen in the common filter.
		List<FilterColumn> fls = args.getCommonFilterColumns();
		if (fls != null && fls.size() > 0) {
			for (int i = 0; i < fls.size(); i++) {
				if ("useorg.id".equals(fls.get(i).getFieldName())) {
					fls.remove(i);
					continue;
				}
			}
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qfs = e.getQFilters();
		Object qf = null;
		if (qfs != null && qfs.size() > 0) {
			// A nonzero use org from the show parameter is cached as createorg on each pass and
			// overrides any createorg filter. Only when the use org is 0 is a createorg filter
			// value cached, under both spellings of the key.
			Long useOrgId = ((ListShowParameter) getView().getFormShowParameter()).getUseOrgId();
			for (int i = 0; i < qfs.size(); i++) {
				if (useOrgId != 0L) {  // 用户默认UI界面时才会进来
					getPageCache().put("createorg", String.valueOf(useOrgId));
				} else {
					if ("createorg".equals(qfs.get(i).getProperty())) {  // 手工执行查询过滤时进来
						qf = qfs.get(i).getValue();
						getPageCache().put("createorg", String.valueOf(qf));
						// This spelling matches the page cache key that
						// SupplierGroupStandardListPlugin defines as PGCACHE_CREATEORG.
						getPageCache().put("createOrg", String.valueOf(qf));
					}
				}
				// Id filters are removed from the query list. The index is stepped back, so the
				// filter that follows a removed one is checked next.
				if ("id".equals(qfs.get(i).getProperty())) { // 去掉按 id 的过滤条件
					qfs.remove(i--);
				}
			}
		}
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		// Each row pairs a localized caption with the field name it shows; the numbered comments
		// give the order in which the columns appear.
		String[][] arrays = {
				// 0. 编码
				{ ResManager.loadKDString("编码", "SupplierSiteListFormPlugin_2", "bd-master-formplugin", new Object[0]),
						"number" },
				// 1. 名称
				{ ResManager.loadKDString("名称", "SupplierSiteListFormPlugin_3", "bd-master-formplugin", new Object[0]),
						"name" },
				// 2. 创建组织
				{ ResManager.loadKDString("创建组织", "SupplierSiteListFormPlugin_0", "bd-master-formplugin",
						new Object[0]), "createorg" },
				// 3. 业务组织
				{ ResManager.loadKDString("业务组织", "SupplierSiteListFormPlugin_1", "bd-master-formplugin",
						new Object[0]), "useorg" },
				// 4. 使用状态
				{ ResManager.loadKDString("使用状态", "SupplierSiteListFormPlugin_4", "bd-master-formplugin",
						new Object[0]), "enable" } };
		List<IListColumn> listColumns = args.getListColumns();
		// The columns from metadata are cleared, so the list shows only these five, each 14% wide.
		listColumns.clear();
		for (String[] arr : arrays) {
			IListColumn listColumn = createListColumn(arr, "14%");
			if ("number".equals(listColumn.getFieldName())) {
				// Only number acts as a link; enable is drawn blue at size 12, and the two
				// organization columns cannot be sorted or filtered.
				listColumn.setHyperlink(true);
			} else if ("enable".equals(listColumn.getFieldName())) {
				listColumn.setForeColor("blue");
				listColumn.setFontSize(12);
			} else if ("createorg".equals(listColumn.getFieldName()) || "useorg".equals(listColumn.getFieldName())) {
				listColumn.setColumnOrderAndFilter(false);
			}
			listColumns.add(listColumn);
		}
		args.setListColumns(listColumns);
	}

	/**
	 * Field name and list field key come from arr[1], and the key adds a prefix; for example
	 * {"Name","name"} gives key "keyname". An "fseq" field would get entity sequence type and no
	 * width, but none of the five rows uses it.
	 */
	private ListColumn createListColumn(String[] arr, String width) {
		ListColumn listColumn = new ListColumn();
		listColumn.setCaption(new LocaleString(arr[0]));
		listColumn.setClassName("className");
		listColumn.setFieldName(arr[1]);
		listColumn.setKey("key" + arr[1]);
		listColumn.setTextAlign("left");
		listColumn.setParentViewKey("gridview");
		listColumn.setListFieldKey(arr[1]);
		listColumn.setSeq(2);
		if ("fseq".equals(arr[1])) {
			listColumn.setSeqColumnType(SeqColumnType.EntitySeq.name());
		} else {
			listColumn.setWidth(new LocaleString(width));
		}
		return listColumn;
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new SupplierSiteListDataProviderImpl());
	}

	class SupplierSiteListDataProviderImpl extends ListDataProvider {
		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			List<QFilter> qfs = getQFilters();
			// Holds whatever setFilter cached and goes to getListDataSql as is, or null when
			// nothing was cached.
			String useOrgPk = SupplierSiteListFormPlugin.this.getPageCache().get("createorg"); //取默认值，或查询过滤传进来 的创建组织的值
			MainEntityType entityType = MetadataServiceHelper.getDataEntityType("bd_suppliersite");
			DynamicObjectCollection siteList = null;

			MasterSiteHelper masterSiteHelper = new MasterSiteHelper(new SupplierListService());
			// The SQL is built from the list's current filters, from which setFilter has already
			// taken out any id filter.
			String sql = masterSiteHelper.getListDataSql(qfs, useOrgPk);

			// Collects the create and use organization ids of every row, two per row with repeats
			// allowed, so one batch load covers the whole result.
			List<Object> ids = new ArrayList ();
			List<Map<String, Object>> list = DB.query(DBRoute.basedata, sql, null,
					new ResultSetHandler<List<Map<String, Object>>>() {
						@Override
						public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
							List<Map<String, Object>> dataList = new ArrayList<>(rs.getMetaData().getColumnCount());
							while (rs.next()) {
								// Rows with a blank first column are skipped. The createorgname
								// and useorgname entries hold Long organization ids, which later
								// serve as keys into the loaded organization map.
								if (StringUtils.isNotBlank(rs.getString(1))) {
									Map<String, Object> dataInfo = new HashMap<>();
									dataInfo.put("id", rs.getString("fid"));
									dataInfo.put("number", rs.getString("fnumber"));
									dataInfo.put("name", rs.getString("fname"));
									ids.add(rs.getLong("fcreateorgid"));
									ids.add(rs.getLong("fuseorgid"));
									dataInfo.put("createorgname", rs.getLong("fcreateorgid"));
									dataInfo.put("useorgname", rs.getLong("fuseorgid"));
									dataInfo.put("enable", rs.getString("fenable"));
									dataList.add(dataInfo);
								}
							}
							return dataList;
						}
					});

			// The full result size is cached, not the page size; for example, 45 rows cache "45".
			if (list == null || list.size() == 0) {
				SupplierSiteListFormPlugin.this.getPageCache().put(SIZE, "0");
			} else {
				SupplierSiteListFormPlugin.this.getPageCache().put(SIZE, list.size()+"");
			}

			if (list != null && list.size() > 0) {
				// Organizations are loaded by id from the cache, and each row's stored ids pick
				// its use and create organization objects.
				Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache(ids.toArray(),
					"bos_org");
				siteList = new DynamicObjectCollection();
				// Paging is done in memory over the full result: with start 40, limit 20 and 45
				// rows, only rows 40 to 44 are returned.
				for (int i = start; i < start + limit && i < list.size(); i++) {
					Map<String, Object> map = list.get(i);
					DynamicObject dynamicObject = new DynamicObject(entityType);
					dynamicObject.set("id", map.get("id"));
					dynamicObject.set("number", map.get("number"));
					dynamicObject.set("name", map.get("name"));
					dynamicObject.set("useorg", orgs.get(map.get("useorgname")));
					dynamicObject.set("createorg", orgs.get(map.get("createorgname")));
					dynamicObject.set("enable", map.get("enable"));
					siteList.add(dynamicObject);
				}
			} else {
				// With no rows, an empty collection of the site entity type is returned.
				siteList = new DynamicObjectCollection(entityType, null);
			}

			// The count read back is the one cached above in this same call, so it equals the full
			// list size.
			int dataCount = getDataCount();
			getQueryResult().setDataCount(dataCount);
			getQueryResult().setCollection(siteList);
			return siteList;
		}

		public int getDataCount() {
			// Parses the count that getData stored under SIZE.
			return Integer.parseInt(SupplierSiteListFormPlugin.this.getPageCache().get(SIZE));
		}
	}

}
