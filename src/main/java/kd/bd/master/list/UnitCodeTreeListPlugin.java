/*
 * Backs a tree list page for maintaining unit codes: the tree root gets one child per
 * bd_bizpartnerunitcode record created by orgs found from the chosen org's structure longnumber,
 * and the grid lists the customers and suppliers registered against the selected node. The page
 * cache is the shared state: filterContainerInit and filterContainerSearchClick write "createOrg",
 * setFilter writes "currentNodeId", and the custom data provider reads the node id and writes
 * "size" for paging. Tree toolbar buttons check org permissions and open add or edit forms. Grid
 * buttons open customer or supplier pickers or delete links, and their close and confirm callbacks
 * save new entries or delete registration rows before the tree or grid is refreshed.
 */
package kd.bd.master.list;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bd.master.util.GroupStandardUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.SeqColumnType;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 功能描述：统一码维护列表插件
 */
public class UnitCodeTreeListPlugin extends StandardTreeListPlugin implements PagerClickListener, BeforeFilterF7SelectListener{
    /**
     * Used only by initTree to log the root node id.
     */
    private static Log logger = LogFactory.getLog(UnitCodeTreeListPlugin.class);
    /**
     * 代表根节点的id
     */
    public static final String ROOTNODEID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    /**
     * 需要隐藏的列集合
     */
    private Set<String> hideSet = new HashSet<String>();
    /** 树形列表控件 */
    private static final String TREEVIEW = "treeview";

    /**
     * List column field keys; NAME is also read as the text of each tree child node.
     */
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String SOURCE = "showsource";
    public static final String DATAID = "dataid";
    public static final String CREATEORG = "org";
    public static final String PROP_FSEQ = "fseq";
    public static final String BIZPARTNER = "bizpartner";
    public static final String MASTERID = "masterid"; 
    /**
     * Field name of the org filter column this plugin adds. setFilter strips filters on it because
     * the org choice is applied through the page cache and the tree, not through the list query.
     */
    private static final String CREATEORG_FILEDNAME = "createorg.id";
    
    //刷新节点回调代码
    private static final String REFRESHNODE_CALLBACK = "refreshNodeCallback";
    /**
     * Action ids of the close callbacks for the supplier and customer pickers opened by
     * showRelatFrom; closedCallBack uses them to decide which source the new entries get.
     */
    private static final String RELATIONSUP_CLOSECALLBACK = "relationsupCloseCallBack";
    private static final String RELATIONCUS_CLOSECALLBACK = "relationcusCloseCallBack";

    /**
     * Registers this plugin as the F7 listener of the filter container so that beforeF7Select can
     * narrow org lookups.
     */
    @Override
    public void initialize() {
        FilterContainer fc = (FilterContainer) this.getControl("filtercontainerap");
        fc.addBeforeF7SelectListener(this);
    }
    /**
     * Replaces the columns the base class built with a fixed set of seven: sequence, hidden entry
     * id, number, name, source, org and business partner. "id" must be in hideSet before the loop,
     * because createListColumn checks the set while it builds each column.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Each pair is a caption and then a field key. The key becomes the column's field name and
        // list field key and, prefixed with "key", its control key.
        String[][] arrays = {
                {ResManager.loadKDString("序号", "UnitCodeTreeListPlugin_0", "bd-master-formplugin", new Object[0]), PROP_FSEQ},
                {ResManager.loadKDString("分录内码", "UnitCodeTreeListPlugin_1", "bd-master-formplugin", new Object[0]), "id"},
                {ResManager.loadKDString("编码", "UnitCodeTreeListPlugin_2", "bd-master-formplugin", new Object[0]), NUMBER},
                {ResManager.loadKDString("名称", "UnitCodeTreeListPlugin_3", "bd-master-formplugin", new Object[0]), NAME},
                {ResManager.loadKDString("来源", "UnitCodeTreeListPlugin_4", "bd-master-formplugin", new Object[0]), SOURCE},
                {ResManager.loadKDString("创建组织", "UnitCodeTreeListPlugin_5", "bd-master-formplugin", new Object[0]), CREATEORG},
                {ResManager.loadKDString("商务伙伴", "UnitCodeTreeListPlugin_6", "bd-master-formplugin", new Object[0]), BIZPARTNER}
        };
        hideSet.add("id");
        List<IListColumn> listColumns = args.getListColumns();
        // Clearing drops the base columns, so only the columns below are shown, in this order.
        listColumns.clear();
        for (String[] arr : arrays) {
            IListColumn listColumn = this.createListColumn(arr);
            listColumns.add(listColumn);
        }
        args.setListColumns(listColumns);

    }

    /**
     * Builds a column with the default width of 14%.
     */
    public ListColumn createListColumn(String arr[]) {
        return createListColumn(arr,"14%");
    }

    /**
     * Makes a left-aligned grid column from a caption/key pair. Keys in hideSet get visibility 0
     * and all others get 11; the sequence column gets the entity-sequence type and no width, and
     * any other column gets the given width. For example, {"名称","name"} yields field name and list
     * key "name" and control key "keyname".
     */
    public ListColumn createListColumn(String arr[],String width) {
        final ListColumn listColumn = new ListColumn();
        listColumn.setCaption(new LocaleString(arr[0]));
        listColumn.setClassName("className");
        listColumn.setFieldName(arr[1]);
        listColumn.setKey("key" + arr[1]);
        listColumn.setTextAlign("left");
        listColumn.setParentViewKey("gridview");
        listColumn.setListFieldKey(arr[1]);
        listColumn.setSeq(2);
        if (hideSet.contains(arr[1])) {
            listColumn.setVisible(0);
        } else {
            listColumn.setVisible(11);
        }

        if (PROP_FSEQ.equals(arr[1])) {
            listColumn.setSeqColumnType(SeqColumnType.EntitySeq.name());
        } else {
            listColumn.setWidth(new LocaleString(width));
        }

        return listColumn;
    }

    /**
     * Swaps in the provider below so that grid rows come from a direct SQL join rather than the
     * list's own entity query.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new UnitCodeListDataProviderImpl());
    }

    /**
     * Builds each grid page from the registration table joined to customers and suppliers. It
     * reads the selected node from the page cache and stores the total row count under "size" for
     * the pager.
     */
    class UnitCodeListDataProviderImpl extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // An empty entry collection of bd_unitcodetreelist supplies the row type that the grid
            // rows are built with.
            final DynamicObjectCollection col = new DynamicObject(
                    EntityMetadataCache.getDataEntityType("bd_unitcodetreelist"))
                    .getDynamicObjectCollection("entryentity");

            String nodeId = UnitCodeTreeListPlugin.this.getPageCache().get("currentNodeId");
            // The root node is mapped to 0, so the query looks for registrations with fid 0.
            if (ROOTNODEID.equals(nodeId)) {
                nodeId = "0";
            }

            Set<String> orgIds = new HashSet<>();
            Set<String> bizpartnerIds = new HashSet<>();
            // The user's language and the node id are bound twice, once for each half of the union
            // below.
            String lang = RequestContext.get().getLang().toString();
            final Object obj[] = new Object[]{lang, nodeId, lang, nodeId};
            StringBuilder sql = new StringBuilder();
            // Customer half: registrations whose data id is a customer, with the customer's
            // number, localized name, creating org, source, business partner and entry id. The
            // handler reads these as positions 1 to 7.
            sql.append(" select bpu.fid,cu.fnumber,cul.fname,cu.fcreateorgid,bpu.fsource,bp.fid,bpu.fentryid from t_bd_customer cu ");
            sql.append(" inner join T_BD_BPUnitCodeReg bpu  on bpu.fdataid = cu.fid ");
            sql.append(" inner join t_bd_bizpartner bp on bp.fid = cu.fbizpartnerid ");
            sql.append(" inner join t_bd_customer_l cul on cul.fid = cu.fid and cul.flocaleid = ? ");
            sql.append(" where bpu.fid = ? ");
            // UNION also drops rows that are duplicated across the two halves.
            sql.append(" union ");
            // The supplier half mirrors the customer half column for column, so the same index
            // mapping reads both.
            sql.append(" select bpu.fid,su.fnumber,sul.fname,su.fcreateorgid,bpu.fsource,bp.fid,bpu.fentryid from t_bd_supplier su ");
            sql.append(" inner join T_BD_BPUnitCodeReg bpu  on bpu.fdataid = su.fid ");
            sql.append(" inner join t_bd_bizpartner bp on bp.fid = su.fbizpartnerid ");
            sql.append(" inner join t_bd_supplier_l sul on sul.fid = su.fid and sul.flocaleid = ? ");
            sql.append(" where bpu.fid = ? ;");

            List<Map<String, Object>> dataList = DB.query(DBRoute.basedata, sql.toString(), obj, new ResultSetHandler<List<Map<String, Object>>>() {
                @Override
                public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                    List<Map<String, Object>> dataList = new ArrayList<>(rs.getRow());
                    // Rows with a blank first column are skipped. Each kept row records its org
                    // and partner ids so that their names can be resolved with one query each
                    // afterward.
                    while (rs.next()) {
                        if (StringUtils.isNotBlank(rs.getString(1))) {
                            Map<String, Object> dataInfo = new HashMap<>(7);
                            // The entry id becomes the row id, which is the key btn_delete later
                            // uses to delete from the registration table.
                            dataInfo.put("id", rs.getString(7));
                            dataInfo.put("masterid", rs.getString(1));
                            dataInfo.put("number", rs.getString(2));
                            dataInfo.put("name", rs.getString(3));
                            dataInfo.put("org", rs.getString(4));
                            orgIds.add(rs.getString(4));
                            // Source "bd_customer" shows the customer label; any other source
                            // value shows the supplier label.
                            dataInfo.put("showsource", ("bd_customer".equals(rs.getString(5)) ? ResManager.loadKDString("客户", "UnitCodeTreeListPlugin_7", "bd-master-formplugin", new Object[0]) : ResManager.loadKDString("供应商", "UnitCodeTreeListPlugin_8", "bd-master-formplugin", new Object[0])));
                            dataInfo.put("bizpartner", rs.getString(6));
                            bizpartnerIds.add(rs.getString(6));
                            dataList.add(dataInfo);
                        }
                    }
                    return dataList;
                }
            });

            // Org and partner ids are turned into names in bulk. An id with no match leaves that
            // cell null when the row is built.
            DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{new QFilter("id", "in", orgIds)}, "number asc");
            Map<String, String> orgMap = new HashMap<>();
            for (DynamicObject org : orgs) {
                orgMap.put(org.getString("id"), org.getString("name"));
            }

            DynamicObjectCollection bizpartners = QueryServiceHelper.query("bd_bizpartner", "id,name", new QFilter[]{new QFilter("id", "in", bizpartnerIds)}, "number asc");
            Map<String, String> bizpartnerMap = new HashMap<>();
            for (DynamicObject bizpartner : bizpartners) {
                bizpartnerMap.put(bizpartner.getString("id"), bizpartner.getString("name"));
            }

            // The full, unpaged count goes into the cache so that getDataCount and getRealCount
            // report it; a null list counts as 0.
            if (dataList == null) {
                UnitCodeTreeListPlugin.this.getPageCache().put("size", "0");
            } else {
                UnitCodeTreeListPlugin.this.getPageCache().put("size", dataList.size() + "");
            }

            if (null != dataList) {
                // Only the slice from start up to start+limit is built, clamped to the list size.
                // For example, start 20 and limit 10 with 25 rows builds rows 20 to 24.
                for (int i = start; i < (start + limit) && i < dataList.size(); i++) {
                    Map<String, Object> map = dataList.get(i);
                    DynamicObject dynamicObject = new DynamicObject(col.getDynamicObjectType());
                    dynamicObject.set("id", map.get("id"));
                    dynamicObject.set("masterid", map.get("masterid"));
                    dynamicObject.set("number", map.get("number"));
                    dynamicObject.set("name",  map.get("name"));
                    dynamicObject.set("showsource", map.get("showsource"));
                    dynamicObject.set("org", orgMap.get(map.get("org")));
                    dynamicObject.set("bizpartner", bizpartnerMap.get(map.get("bizpartner")));
                    col.add(dynamicObject);
                }
            }

            // The count is read back from the cache just written, so it is the total before
            // slicing.
            int dataCount = getDataCount();
            getQueryResult().setDataCount(dataCount);
            getQueryResult().setCollection(col);
            return col;
        }

        /**
         * 从页面缓存获取记录数量
         *
         * @return int
         */
        public int getDataCount() {
            // Parses the "size" entry written by getData, so it holds only after getData has run
            // for the current page.
            return Integer.parseInt(UnitCodeTreeListPlugin.this.getPageCache().get("size"));
        }

        /**
         * 获取真实的实体数据量
         *
         * @return int
         */
        public int getRealCount() {
            // Returns the same cached total as getDataCount.
            return Integer.parseInt(UnitCodeTreeListPlugin.this.getPageCache().get("size"));
        }
    }

    /**
     * Paging needs no handling here because getData slices by start and limit itself.
     */
    @Override
    public void pagerClick(PagerClickEvent event) {

    }

    /**
     * Cancelling the double-click keeps any row form from opening from the grid.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        evt.setCancel(true);
    }

    /**
     * After the base setup, resets the tree to an empty root and selects it.
     */
    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        this.initTree();
    }

    /**
     * 功能描述: 创建树
     */
    private void initTree() {
        // The root starts with an empty child list; refreshNode fills in its children later
        // through getTreeChildren.
        TreeNode root = this.getTreeModel().createRootNode();
        //根节点允许为空
        if (root != null) {
            root.setChildren(new ArrayList<>(0));
            this.getTreeModel().setRoot(root);
            String rootId = root.getId();
            // Selecting the root makes it the current node, so setFilter and the data provider
            // start from it.
            this.getTreeModel().setCurrentNodeId(rootId);
            logger.info("客商分析码根节点ID为：" + rootId);
        }
    }

    /**
     * Supplies children when the client expands a node; only the root gets any.
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        String nodeId = e.getNodeId().toString();
        List<TreeNode> treeNodes = this.getTreeChildren(nodeId);
        e.setChildNodes(treeNodes);
    }

    /**
     * 功能描述: 获取指定节点下的节点信息
     *
     * @param nodeId 打开的树节点的id
     * @return java.util.List<kd.bos.entity.tree.TreeNode>
     */
    private List<TreeNode> getTreeChildren(String nodeId) {
        // An empty list comes back for any node other than the root, when no org is cached, or
        // when the org has no structure row, so the tree stays one level deep.
        List<TreeNode> treeNodes = new ArrayList<>();
        if(!ROOTNODEID.equals(nodeId)) {
            return treeNodes;
        }

        String createorg = getPageCache().get("createOrg");
        if (createorg == null) {
            return treeNodes;
        }
        // The cached org's longnumber locates it in bos_org_structure; "!" is passed as the
        // separator that GroupStandardUtils uses on it.
        DynamicObject strucObj = QueryServiceHelper.queryOne("bos_org_structure", "longnumber", new QFilter[]{new QFilter("org", "=", createorg) });
        if (strucObj == null) {//如果组织维度为空，返回空节点
            return treeNodes;
        }
        
        String longnumber = strucObj.getString("longnumber");
        List<String> longnumberList = GroupStandardUtils.getAllSuperiorLongnumber(longnumber, "!");
        Set<String> orgSets = new HashSet<>();
        ORM ormOv = ORM.create();
        // Collects each org whose structure longnumber is in that list, dropping null org values.
        DataSet ds = ormOv.queryDataSet("kd.bd.master.list.UnitCodeTreeListPlugin", "bos_org_structure", "org", new QFilter[]{new QFilter("longnumber", "in", longnumberList) });
        // The DataSet is closed in finally even if iteration throws.
        try{  
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                if (row.getString("org") != null) {
                    orgSets.add(row.getString("org"));
                }
            }
         }finally{  
             if (ds != null) {  
                 ds.close();  
             }  
         };  
 
        if (ROOTNODEID.equals(nodeId)) {
            // Each unit code created by one of those orgs becomes a child of the root, ordered by
            // id, with its primary key as node id and its name as text.
            DynamicObject[] loads = BusinessDataServiceHelper.load("bd_bizpartnerunitcode", "id,name", new QFilter[]{new QFilter("createorg", "in", orgSets)}, "id asc");
            for (DynamicObject group : loads) {
                if (group.getPkValue() != null) {
                    TreeNode treeNode = new TreeNode();
                    treeNode.setId(group.getPkValue().toString());
                    treeNode.setParentid(ROOTNODEID);
                    treeNode.setText(group.getString(NAME));
                    treeNodes.add(treeNode);
                }
            }
        }
        return treeNodes;
    }

    /**
     * Adds a required org combo at the front of the common filters, filled with orgs the user
     * holds the permission item on for bd_bizpartnerunitcode, and picks a default. Nothing is
     * added in lookup mode. On first load with no cached org it caches the default and rebuilds
     * the tree; otherwise it keeps the cached org. The tree search cache is cleared only when the
     * method gets that far.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        LocaleString orgPropertyName = new LocaleString(ResManager.loadKDString("业务组织", "UnitCodeTreeListPlugin_9", "bd-master-formplugin", new Object[0]));
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }

        CommonFilterColumn orgColumn = new CommonFilterColumn();
        orgColumn.setCaption(orgPropertyName);
        orgColumn.setFieldName(CREATEORG_FILEDNAME);
        orgColumn.setMustInput(true);
        orgColumn.setEntityField(false);
        // Skipped when an equal column is already in the list.
        if (filterColumnList.contains(orgColumn)) {
            return;
        }

        // A blank cached org marks the first initialization.
        String createOrg = getPageCache().get("createOrg");
        List<ComboItem> combos = new ArrayList<>();
        long userId = Long.parseLong(RequestContext.get().getUserId());
        String appNumber = this.getView().getFormShowParameter().getAppId();
        MainEntityType met = EntityMetadataCache.getDataEntityType("bd_bizpartnerunitcode");
        String appid = null;
        // The app id is looked up from the form's app number. If that lookup throws, the entity's
        // own app id is used; with no app number it stays null.
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appid = met.getAppId();
            }
        }

        String defaultOrg = "";
        // Gets the orgs the user holds this permission item on, then narrows them with
        // GroupStandardUtils using "16". If none remain, no org column is added.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid, "bd_bizpartnerunitcode", "47156aff000000ac");
        final DynamicObjectCollection col = GroupStandardUtils.getOrgByViewAndPermOrg("16", result);
        if (col == null || col.size() < 1) {
            return;
        }

        long longinOrg = RequestContext.get().getOrgId();
        // Builds one combo item per org with a non-null id. On first load, the login org becomes
        // the default if it is in the list; for example, login org 100 among orgs 100 and 200
        // defaults to 100.
        for (DynamicObject org : col) {
            if (org == null || org.get("id") == null) {
                continue;
            }
            if (StringUtils.isBlank(createOrg) && String.valueOf(org.get("id")).equals(longinOrg + "")) {
                defaultOrg = String.valueOf(longinOrg);
            }
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(org.getString("name")));
            item.setValue(String.valueOf(org.get("id")));
            combos.add(item);
        }

        // Otherwise the first org returned is the default.
        if (StringUtils.isBlank(defaultOrg)) {
            defaultOrg = col.get(0).get("id").toString();
        }
        orgColumn.setComboItems(combos);
        orgColumn.setType("enum");
        // A cached org wins over the computed default, so the selection survives a
        // re-initialization.
        if (StringUtils.isBlank(createOrg)) {
            orgColumn.setDefaultValue(defaultOrg);
        } else {
            orgColumn.setDefaultValue(createOrg);
        }
        filterColumnList.add(0, orgColumn);

        //分组业务组织
        if (StringUtils.isBlank(createOrg)) {
            // The org is cached before the tree is rebuilt because getTreeChildren reads
            // "createOrg" when the root's children are loaded.
            getPageCache().put("createOrg", defaultOrg);
            //页面初始刷新树
            TreeView treeView = this.getTreeListView().getTreeView();
            // A fresh root replaces all nodes and is clicked so that the tree and list reload for
            // the default org; without a root, the view is only refreshed.
            TreeNode root = this.getTreeModel().createRootNode();
            if (root == null) {
                this.treeListView.refreshTreeView();
            } else {
                this.treeListView.getTreeView().deleteAllNodes();
                treeView.addNode(root);
                treeView.treeNodeClick("", root.getId());
            }
        } else {
            getPageCache().put("createOrg", createOrg);
        }

        clearPageCache();
    }

    /**
     * Removes filters on the org column, since the org is applied through the tree, and records
     * the current node id for the data provider, falling back to the root's id.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        List<QFilter> filters = e.getQFilters();
        // Filters are removed through the iterator so the list can be changed while it is scanned.
        Iterator<QFilter> iterator = filters.iterator();
        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();
            String property = qFilter.getProperty();
            if (property.equals(CREATEORG_FILEDNAME)) {
                iterator.remove();
            }
        }

        Object currentNodeId = this.getTreeModel().getCurrentNodeId();
        if (currentNodeId != null) {
            getPageCache().put("currentNodeId", currentNodeId.toString());
        } else {
            getPageCache().put("currentNodeId", this.getTreeModel().getRoot().getId());
        }
    }

    /**
     * Asks the view to query children of the clicked node only when the model's root can find that
     * node; clicks on other ids are ignored.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String nodeId = e.getNodeId().toString();
        TreeNode rootNode = this.getTreeModel().getRoot();
        if (rootNode != null && rootNode.getTreeNode(nodeId, 20) != null) {
            this.treeListView.getTreeView().queryTreeNodeChildren(e.getParentNodeId().toString(), nodeId);
        }
    }

    /**
     * Limits bos_org F7 lookups from the filter container to orgs the user holds the permission
     * item on, narrowed the same way as the org combo; other lookups are left alone. With no
     * permitted orgs, no filter is added.
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        if (!"bos_org".equals(event.getRefEntityId())) {
            return;
        }

        String appNumber = this.getView().getFormShowParameter().getAppId();
        long userId = Long.parseLong(RequestContext.get().getUserId());
        final MainEntityType met = EntityMetadataCache.getDataEntityType("bd_bizpartnerunitcode");
        String appid = null;
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appid = met.getAppId();
            }
        }
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid, "bd_bizpartnerunitcode", "47156aff000000ac");
        final DynamicObjectCollection col = GroupStandardUtils.getOrgByViewAndPermOrg("16", result);
        if (col == null || col.size() < 1) {
            return;
        }

        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject viewOrg : col) {
            if (viewOrg == null || viewOrg.get("id") == null) {
                continue;
            }

            // Ids are parsed to Long so that the in-filter compares numeric keys.
            orgIds.add(Long.valueOf(viewOrg.get("id").toString()));
        }

        List<QFilter> filterList = new ArrayList<>();
        QFilter idsFilter = new QFilter("id", "in", orgIds);
        filterList.add(idsFilter);

        // Both custom params carry the same "16" used to narrow the orgs above.
        event.addCustomParam("orgFuncId", "16");
        event.addCustomParam("orgViewSchemeNumber", "16");
        event.getQfilters().addAll(filterList);

    }

    /**
     * Reacts only to a change in the org filter value. The first customfilter entry whose
     * FieldName is the org field supplies the org; if it differs from the cached one, the cache is
     * updated, the tree is rebuilt and the search cache is cleared. For example, with 100 cached,
     * choosing 200 rebuilds, while choosing 100 returns at once.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
        if (customFiterList == null) {
            return;
        }

        String orgId = null;
        for (Map<String, List<Object>> customFiter : customFiterList) {
            List<Object> fieldNames = customFiter.get("FieldName");
            if (fieldNames == null || fieldNames.size() == 0 || !CREATEORG_FILEDNAME.equals(fieldNames.get(0))) {
                continue;
            }

            List<Object> orgIds = customFiter.get("Value");
            if (orgIds == null || orgIds.size() == 0) {
                continue;
            }

            // Only the first selected value is used.
            orgId = String.valueOf(orgIds.get(0));
            String createOrg = getPageCache().get("createOrg");
            if (orgId.equals(createOrg)) {
                return;
            }

            getPageCache().put("createOrg", orgId);
            //切换组织后刷新树
            TreeView treeView = this.getTreeListView().getTreeView();
            TreeNode root = this.getTreeModel().createRootNode();
            if (root == null) {
                this.treeListView.refreshTreeView();
            } else {
                this.treeListView.getTreeView().deleteAllNodes();
                treeView.addNode(root);
                treeView.treeNodeClick("", root.getId());
            }
            //清除树搜索缓存
            clearPageCache();

            // Stops after the first entry that carries an org value.
            break;
        }
    }

    /**
     * Removes the tree search state kept under keys prefixed with this page's id, so a search
     * started under one org does not carry over to another.
     */
    private void clearPageCache() {
        String searchNodesCacheKey = this.getView().getPageId() + "_" + "searchNodes";
        String matchNodesCacheKey = this.getView().getPageId() + "_" + "matchNodes";
        String oldSearchTextCacheKey = this.getView().getPageId() + "_" + "oldSearchText";
        String searchIndexCacheKey = this.getView().getPageId() + "_" + "searchIndex";

        getPageCache().remove(searchNodesCacheKey);
        getPageCache().remove(matchNodesCacheKey);
        getPageCache().remove(oldSearchTextCacheKey);
        getPageCache().remove(searchIndexCacheKey);
    }

    /**
     * Cancels the default tree filter and replaces it with a masterid filter for the clicked node.
     */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        e.setCancel(true);
        e.addQFilter(this.genRefreshFilter(e.getNodeId().toString()));
    }

    /**
     * 功能描述: 确定列表刷新过滤条件
     *
     * @param nodeId 点击树形列表节点的id
     *     若点击根节点,此时的nodeId与Root.id相等
     * @return QFilter
     */
    private QFilter genRefreshFilter(String nodeId) {
        // The root maps to masterid = 0; any other node id is compared as given, so node "123"
        // gives masterid = "123".
        QFilter qFilter = null;
        if (ROOTNODEID.equals(nodeId)) {
            qFilter = new QFilter(MASTERID, "=", 0);
            return qFilter;
        }
        qFilter = new QFilter(MASTERID, "=", nodeId);

        return qFilter;
    }

    /**
     * Handles add, edit and delete of unit code nodes. Each branch checks the user's DIM_ORG
     * permission on the cached org with its own permission item. Edit and delete also refuse the
     * root, blank ids and groups whose property disallows tree refresh, and delete also requires
     * the node's creating org to match the cached org before it asks for confirmation. The cached
     * org must be a numeric id because it is parsed for these checks.
     */
    @Override
    public void treeToolbarClick(EventObject e) {
        ITreeModel treeModel = this.getTreeModel();
        Control ctl = (Control) e.getSource();
        GroupProp prop = this.getTreeModel().getGroupProp();
        String entityId = "bd_bizpartnerunitcode";
        // The current node id is cast to String and is passed to the add and edit forms.
        String currentNodeId = (String) treeModel.getCurrentNodeId();

        String userId = RequestContext.get().getUserId();
        String createOrg = getPageCache().get("createOrg");
        final MainEntityType met = EntityMetadataCache.getDataEntityType("bd_bizpartnerunitcode");
        String appNumber = this.getView().getFormShowParameter().getAppId();
        String appid = null;
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appid = met.getAppId();
            }
        }

        //根据每个按钮单独进行权限控制
        if (ctl.getKey().equals("btnnew")) {
            //新增权限
            boolean hasRight = PermissionServiceHelper.checkPermission(Long.parseLong(userId), "DIM_ORG", Long.parseLong(createOrg), appid, "bd_bizpartnerunitcode", "47156aff000000ac") == 1;
            // A checkPermission result of 1 counts as granted; any other result blocks the action.
            if (!hasRight) {
                getView().showErrorNotification(ResManager.loadKDString("没有当前组织下的新增操作权限，禁止操作。", "UnitCodeTreeListPlugin_10", "bd-master-formplugin", new Object[0]));
                return;
            }
            //分组新增节点
            this.addGroupNode(entityId, currentNodeId, createOrg);
        } else if (ctl.getKey().equals("btnedit")) {
            //修改权限
            boolean hasRight = PermissionServiceHelper.checkPermission(Long.parseLong(userId), "DIM_ORG", Long.parseLong(createOrg), appid, "bd_bizpartnerunitcode", "4715a0df000000ac") == 1;
            if (!hasRight) {
                getView().showErrorNotification(ResManager.loadKDString("没有当前组织下的修改操作权限，禁止操作。", "UnitCodeTreeListPlugin_11", "bd-master-formplugin", new Object[0]));
                return;
            }

            // The root and blank ids are refused before the edit form opens.
            if (this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
                getView().showTipNotification(ResManager.loadKDString("不允许编辑根节点。", "UnitCodeTreeListPlugin_12", "bd-master-formplugin", new Object[0]));
                return;
            }
            if (StringUtils.isBlank(currentNodeId)) {
                getView().showTipNotification(ResManager.loadKDString("请选择有效的分组节点。", "UnitCodeTreeListPlugin_13", "bd-master-formplugin", new Object[0]));
                return;
            }
            if (!prop.isNeedRefreshTree()) {
                getView().showTipNotification(ResManager.loadKDString("禁用刷新情况不允许修改节点。", "UnitCodeTreeListPlugin_14", "bd-master-formplugin", new Object[0]));
                return;
            }

            this.editGroupNode(entityId, currentNodeId, createOrg);
        } else if (ctl.getKey().equals("btndel")) {
            if (this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
                getView().showTipNotification(ResManager.loadKDString("不允许删除根节点。", "UnitCodeTreeListPlugin_17", "bd-master-formplugin", new Object[0]));
                return;
            }
            if (StringUtils.isBlank(currentNodeId)) {
                getView().showTipNotification(ResManager.loadKDString("请选择有效的分组节点。", "UnitCodeTreeListPlugin_13", "bd-master-formplugin", new Object[0]));
                return;
            }
            // The node's createorg may come back as a referenced object or as a raw Long id; both
            // are turned into a string id for comparison.
            DynamicObject unitCode = BusinessDataServiceHelper.loadSingle("bd_bizpartnerunitcode", "id,createorg", new QFilter[]{new QFilter("id", "=", currentNodeId)});

            String createorg = "";
            if (unitCode.get("createorg") instanceof DynamicObject) {
                createorg = unitCode.getDynamicObject("createorg").getPkValue().toString();
            } else if (unitCode.get("createorg") instanceof Long) {
                createorg = String.valueOf(unitCode.getLong("createorg"));
            }
            // A blank value on either side counts as a mismatch, so only nodes created by the
            // cached org pass. This is checked before the permission call.
            if (StringUtils.isBlank(createOrg) || StringUtils.isBlank(createorg) || !createOrg.equals(createorg)) {
                getView().showTipNotification(ResManager.loadKDString("不能删除其他组织创建的数据。", "UnitCodeTreeListPlugin_15", "bd-master-formplugin", new Object[0]));
                return;
            }

            //删除权限
            boolean hasRight = PermissionServiceHelper.checkPermission(Long.parseLong(userId), "DIM_ORG", Long.parseLong(createOrg), appid, "bd_bizpartnerunitcode", "4715e1f1000000ac") == 1;
            if (!hasRight) {
                getView().showErrorNotification(ResManager.loadKDString("没有当前组织下的删除操作权限，禁止操作。", "UnitCodeTreeListPlugin_16", "bd-master-formplugin", new Object[0]));
                return;
            }

            if (!prop.isNeedRefreshTree()) {
                getView().showTipNotification(ResManager.loadKDString("禁用刷新情况不允许删除节点。", "UnitCodeTreeListPlugin_18", "bd-master-formplugin", new Object[0]));
                return;
            }

            // The node id is cached before confirming. This plugin's confirmCallBack handles only
            // btn_delete itself, so "group_bar_del" is left to super.confirmCallBack.
            this.getPageCache().put("currentNodeId", currentNodeId);
            final TreeView tv = (TreeView) getView().getControl(TREEVIEW);
            Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
            // The focused node's text names the group in the confirmation message.
            String text = focusNode.get("text").toString();//当前删除节点的名称
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("group_bar_del", this);
            String strs = String.format(ResManager.loadKDString("您确认删除客商统一码%s？ ", "UnitCodeTreeListPlugin_19", "bd-master-formplugin", new Object[0]), text);
            getView().showConfirm(strs, MessageBoxOptions.YesNo, confirmCallBacks);
        }
    }

    /**
     * Opens the unit code form in add mode for the cached org; closing it fires
     * REFRESHNODE_CALLBACK, which rebuilds the tree.
     */
    private void addGroupNode(String entityId, String currentNodeId, String createOrg) {
        BillShowParameter formShowParameter = this.createFormShowParameter(entityId, currentNodeId, "group_bar_add");
        formShowParameter.setCustomParam("operate", "addnew");
        formShowParameter.setCustomParam("org", createOrg);

        CloseCallBack callBack = new CloseCallBack(this, REFRESHNODE_CALLBACK);
        formShowParameter.setCloseCallBack(callBack);
        getView().showForm(formShowParameter);
    }

    /**
     * Opens the current node's record in edit status with the cached org and shares the refresh
     * callback with add.
     */
    private void editGroupNode(String entityId, String currentNodeId, String createOrg) {
        BillShowParameter formShowParameter = this.createFormShowParameter(entityId, currentNodeId, "group_bar_edit");
        formShowParameter.setPkId(this.getTreeModel().getCurrentNodeId());
        formShowParameter.setCustomParam("org", createOrg);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCustomParam("operate", "edit");

        CloseCallBack callBack = new CloseCallBack(this, REFRESHNODE_CALLBACK);
        formShowParameter.setCloseCallBack(callBack);
        getView().showForm(formShowParameter);
    }

    /**
     * Dispatches on the action id. Refresh rebuilds the tree and re-selects the node that was
     * current, while the supplier and customer picker callbacks append the picked records to the
     * current node's entries and save. The grid is refreshed at the end unless a picker returned
     * nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String callBackId = e.getActionId();
        // Read before the tree is rebuilt so that the same node can be clicked again afterward.
        Object currentNodeId = this.getTreeModel().getCurrentNodeId();
        if (REFRESHNODE_CALLBACK.equals(callBackId)) {
            TreeView treeView = this.getTreeListView().getTreeView();
            TreeNode root = this.getTreeModel().createRootNode();
            if (root == null) {
                this.treeListView.refreshTreeView();
            } else {
                this.treeListView.getTreeView().deleteAllNodes();
                treeView.addNode(root);
                treeView.treeNodeClick("", root.getId());
            }

            // Clicking the saved node after the root click puts the selection back where the user
            // was.
            treeView.treeNodeClick("", currentNodeId.toString());
        } else if (RELATIONSUP_CLOSECALLBACK.equals(callBackId)) {
            Object returnData = e.getReturnData();
            if (returnData == null
                    || ((ListSelectedRowCollection) returnData).size() <= 0) {
                return;
            }
            // Nothing is saved for the root or when there is no current node.
            if (currentNodeId != null
                    && !ROOTNODEID.equals(currentNodeId)) {
                ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
                List<Long> ids = new ArrayList<>(rows.size());
                for (ListSelectedRow row : rows) {
                    // Primary keys go through String to Long, so any numeric key type ends up as
                    // Long.
                    ids.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
                }

                DynamicObject unitCode = BusinessDataServiceHelper.loadSingle("bd_bizpartnerunitcode", "id,entryentity.source,entryentity.dataid,entryentity.bizpartnerid", new QFilter[]{new QFilter("id", "=", currentNodeId)});
                DynamicObjectCollection entryentitys = unitCode.getDynamicObjectCollection("entryentity");
                // Picked ids already linked as bd_supplier entries are dropped, so a supplier is
                // not added twice; dataid may be a reference or a raw Long. For example, picking 5
                // and 7 when 5 is linked adds only 7.
                for (DynamicObject entryentity : entryentitys) {
                    Long dataid = 0L;
                    if (entryentity.get("dataid") instanceof DynamicObject) {
                        dataid = (Long) entryentity.getDynamicObject("dataid").getPkValue();
                    } else if (entryentity.get("dataid") instanceof Long) {
                        dataid = entryentity.getLong("dataid");
                    }
                    if ("bd_supplier".equals(entryentity.get("source").toString()) && dataid != 0L
                            && ids.contains(dataid)) {
                        // ids.remove with a Long argument removes the element equal to it, not the
                        // element at an index.
                        ids.remove(dataid);
                    }
                }

                // Each remaining supplier becomes a new entry with its id and business partner,
                // and the whole unit code is saved once.
                DynamicObjectCollection datas = QueryServiceHelper.query("bd_supplier", "id,bizpartner", new QFilter[]{new QFilter("id", "in", ids)});
                for (DynamicObject data : datas) {
                    DynamicObject entryentity = new DynamicObject(unitCode.getDynamicObjectCollection("entryentity").getDynamicObjectType());
                    entryentity.set("source", "bd_supplier");
                    entryentity.set("dataid", data.get("id"));
                    entryentity.set("bizpartnerid", data.get("bizpartner"));
                    entryentitys.add(entryentity);
                }

                SaveServiceHelper.save(new DynamicObject[]{unitCode});
            }
        } else if (RELATIONCUS_CLOSECALLBACK.equals(callBackId)) {
            // Follows the same flow as the supplier branch, with bd_customer as both the source
            // and the lookup entity.
            Object returnData = e.getReturnData();
            if (returnData == null
                    || ((ListSelectedRowCollection) returnData).size() <= 0) {
                return;
            }
            if (currentNodeId != null
                    && !ROOTNODEID.equals(currentNodeId)) {
                ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
                List<Long> ids = new ArrayList<>(rows.size());
                for (ListSelectedRow row : rows) {
                    ids.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
                }

                DynamicObject unitCode = BusinessDataServiceHelper.loadSingle("bd_bizpartnerunitcode", "entryentity.source,entryentity.dataid,entryentity.bizpartnerid", new QFilter[]{new QFilter("id", "=", currentNodeId)});
                DynamicObjectCollection entryentitys = unitCode.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryentity : entryentitys) {
                    Long dataid = 0L;
                    if (entryentity.get("dataid") instanceof DynamicObject) {
                        dataid = (Long) entryentity.getDynamicObject("dataid").getPkValue();
                    } else if (entryentity.get("dataid") instanceof Long) {
                        dataid = entryentity.getLong("dataid");
                    }
                    if ("bd_customer".equals(entryentity.get("source").toString()) && dataid != 0L
                            && ids.contains(dataid)) {
                        ids.remove(dataid);
                    }
                }

                DynamicObjectCollection datas = QueryServiceHelper.query("bd_customer", "id,bizpartner", new QFilter[]{new QFilter("id", "in", ids)});
                for (DynamicObject data : datas) {
                    DynamicObject entryentity = new DynamicObject(unitCode.getDynamicObjectCollection("entryentity").getDynamicObjectType());
                    entryentity.set("source", "bd_customer");
                    entryentity.set("dataid", data.get("id"));
                    entryentity.set("bizpartnerid", data.get("bizpartner"));
                    entryentitys.add(entryentity);
                }

                SaveServiceHelper.save(new DynamicObject[]{unitCode});
            }
        }

        // Refreshes the grid so that it shows the newly saved entries or the rebuilt node.
        final BillList billList = (BillList) getView().getControl("billlistap");
        billList.refresh();
    }

    /**
     * Handles the grid's delete and link buttons; other items are ignored. All three require a
     * non-root node created by the cached org. Delete then asks for confirmation over the selected
     * rows, and each link button opens a picker of its entity.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        if (!"btn_relationsup".equals(itemkey)
                && !"btn_delete".equals(itemkey)
                && !"btn_relationcus".equals(itemkey)) {
            return;
        }

        ITreeModel treeModel = this.getTreeModel();
        String currentNodeId = (String) treeModel.getCurrentNodeId();
        if (this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("不允许编辑根节点。", "UnitCodeTreeListPlugin_12", "bd-master-formplugin", new Object[0]));
            return;
        }
        if (StringUtils.isBlank(currentNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择有效的分组节点。", "UnitCodeTreeListPlugin_13", "bd-master-formplugin", new Object[0]));
            return;
        }

        DynamicObject unitCode = BusinessDataServiceHelper.loadSingle("bd_bizpartnerunitcode", "id,createorg", new QFilter[]{new QFilter("id", "=", currentNodeId)});
        String createorg = "";
        if (unitCode.get("createorg") instanceof DynamicObject) {
            createorg = unitCode.getDynamicObject("createorg").getPkValue().toString();
        } else if (unitCode.get("createorg") instanceof Long) {
            createorg = String.valueOf(unitCode.getLong("createorg"));
        }
        String createOrg = getPageCache().get("createOrg");
        if (StringUtils.isBlank(createOrg) || StringUtils.isBlank(createorg) || !createOrg.equals(createorg)) {
            getView().showTipNotification(ResManager.loadKDString("不能修改其他组织创建的数据。", "UnitCodeTreeListPlugin_20", "bd-master-formplugin", new Object[0]));
            return;
        }

        // Lower-casing with Locale.ENGLISH keeps the switch independent of the user's locale; the
        // keys checked above are already lower-case.
        switch (itemkey.toLowerCase(Locale.ENGLISH)) {
            case "btn_delete":
                final BillList billList = (BillList) getView().getControl("billlistap");
                ListSelectedRowCollection rows = billList.getSelectedRows();
                // An empty selection stops before any confirmation is shown.
                if (rows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择数据", "UnitCodeTreeListPlugin_21", "bd-master-formplugin", new Object[0]));
                    return;
                }
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_delete", this);
                getView().showConfirm(ResManager.loadKDString("您确认删除当前选择关联信息？", "UnitCodeTreeListPlugin_22", "bd-master-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, confirmCallBacks);
                break;
            case "btn_relationsup":
                this.showRelatFrom("bd_supplier", RELATIONSUP_CLOSECALLBACK);
                break;
            case "btn_relationcus":
                this.showRelatFrom("bd_customer", RELATIONCUS_CLOSECALLBACK);
                break;
            default:
                break;
        }
    }

    /**
     * Opens a list of the entity limited by the base data filter for the cached org and to records
     * with enable 1 and status C. The close callback id it is given decides which source
     * closedCallBack writes. Without a cached org, nothing opens.
     */
    private void showRelatFrom(String entityName, String closecallback) {
        String createOrg = getPageCache().get("createOrg");
        if (createOrg == null) {
            return;
        }

        ListShowParameter lsp = ShowFormHelper.createShowListForm(entityName, true);
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(entityName, Long.valueOf(createOrg));
        ListFilterParameter listFilter = lsp.getListFilterParameter();
        List<QFilter> filters = listFilter.getQFilters();
        // The base data filter is appended when the list already has a filter list and is set as
        // the filter otherwise. The list is then fetched again so the enable and status filters
        // join it.
        if (null != filters) {
            filters.add(baseDataFilter);
        } else {
            listFilter.setFilter(baseDataFilter);
        }
        filters = listFilter.getQFilters();
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));

        lsp.setCloseCallBack(new CloseCallBack(this, closecallback));
        this.getView().showForm(lsp);
    }

    /**
     * After the base handling, a Yes on btn_delete deletes the registration rows whose entry ids
     * match the selected grid rows, then reloads the grid.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        String callBackId = event.getCallBackId();
        if ("btn_delete".equals(callBackId) && event.getResult() == MessageBoxResult.Yes) {
            final BillList billList = (BillList) getView().getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            List<Long> ids = new ArrayList<>(rows.size());
            for (ListSelectedRow row : rows) {
                ids.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
            }

            Object[] obj = new Object[0];
            StringBuilder sql = new StringBuilder();
            // One placeholder is added per id: the first comes with the opening bracket and each
            // later id adds ",?". For example, ids 11, 12 and 13 give in (? ,? ,? ) with
            // parameters 11, 12, 13.
            sql.append(" delete from T_BD_BPUnitCodeReg where fentryid  in (?");
            if (ids.size() > 0) {
                obj = new Object[ids.size()];
                for (int i = 0; i < ids.size(); i++) {
                    if (i != 0) {
                        sql.append(" ,? ");
                    }
                    obj[i] = ids.get(i);
                }
            }
            sql.append(" ) ");
            DB.execute(DBRoute.basedata, sql.toString(), obj);

            // The selection is cleared because the deleted rows no longer exist.
            billList.clearSelection();
            billList.refresh();
        }
    }

    /**
     * Applies the same permitted-org limit as beforeF7Select when the F7 belongs to the org filter
     * field; other fields pass through unchanged.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        String fieldName = args.getFieldName();
        if (CREATEORG_FILEDNAME.equals(fieldName)) {
            String appNumber = this.getView().getFormShowParameter().getAppId();
            long userId = Long.parseLong(RequestContext.get().getUserId());
            final MainEntityType met = EntityMetadataCache.getDataEntityType("bd_bizpartnerunitcode");
            String appid = null;
            if (!StringUtils.isBlank(appNumber)) {
                try {
                    appid = AppMetadataCache.getAppInfo(appNumber).getId();
                } catch (Exception ex) {
                    appid = met.getAppId();
                }
            }

            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid, "bd_bizpartnerunitcode", "47156aff000000ac");
            DynamicObjectCollection col = GroupStandardUtils.getOrgByViewAndPermOrg("16", result);
            if (col == null || col.size() < 1) {
                return;
            }

            List<Long> orgIds = new ArrayList<>();
            for (DynamicObject viewOrg : col) {
                if (viewOrg == null || viewOrg.get("id") == null) {
                    continue;
                }

                orgIds.add(Long.valueOf(viewOrg.get("id").toString()));
            }
            QFilter idsFilter = new QFilter("id", "in", orgIds);
            args.getQfilters().add(idsFilter);
        }
    }

}
