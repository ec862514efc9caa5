/*
 * Drives a tree-list form of customer, supplier or material master data by a chosen group
 * standard. A combo holds the standards the current create org may use, the left tree shows that
 * standard's groups, and the list is filtered to records linked to the focused group. The combo is
 * filled the first time refreshNode runs with an empty value, and refilled when the filter panel's
 * use-org value changes; both paths pick a default standard, store it in the combo and rebuild the
 * tree. Tree nodes load through refreshNode into getTreeChildren, while setFilter swaps any
 * group-detail filter for the join built by genRefreshFilter from the focused node. The page cache
 * carries the selected create org, derived org sets, the open-all flag and tree search state
 * shared across these events.
 */
package kd.bd.master.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.master.util.GroupStandardUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.tree.TreeFilterParameter;

/**
 * 分组标准列表插件：按分组标准展示分组树，并按所选分组过滤列表数据
 */
public class GroupStandardListPlugin extends GroupTempListPlugin {
    public final static String ENTITY_GROUPDETAIL = "groupdetail";
    public final static String ENTITY_GROUPSTANDARD = "groupstandard";
    public final static String PROP_STANDARDLST = "cmbstandardlst";
    /**
     * Used both as a tree node id that never gets children and as the value matched against the
     * enable field of groups and standards.
     */
    private static final String NO_GROUP = "1";
    public final static String ENTITY_GROUP = "group";
    public final static String PROP_ID = "id";
    public final static String PROP_STANDARD = "standard";
    public final static String PROP_PARENT = "parent";
    public final static String PROP_GROUP = "group";
    public final static String PROP_SUPPLIER = "supplier";
    public final static String PROP_CUSTOMER = "customer";
    public final static String PROP_MATERIAL = "material";
    public final static String PROP_LONGNUMBER = "longnumber";
    public final static String PROP_ENABLE = "enable";
    public final static String PROP_STATUS = "status";
    public final static String CP_GROUPSTANDARD = "groupStandard";
    /**
     * Field name of the use-org entry in the filter panel; only this entry drives a reload of the
     * standard combo.
     */
    private static final String USEORG_FILEDNAME = "useorg.id";

    public final static String OP_OPEN = "btn_open";
    /**
     * Custom show parameter; when it equals "true" the org restriction on groups and on the list
     * join is dropped, and the code also forces this value when no org set is found.
     */
    public final static String ISSHOWALLNOORG = "isShowAllNoOrg";
    public final static String ISSHOWALLNOORG_TRUE = "true";
    /**
     * Value of the iscontainlower field that limits the list to the focused group itself instead
     * of the group plus the groups returned for it.
     */
    public final static String FLAG_COLSELOWER = "false";

    /**
     * Prefix of the child-check query; the table name is completed with the resolved entity and
     * "group", so a customer form queries t_bd_customergroup.
     */
    private static final String SQL_F = "select fparentid from t_";

    // 初始日志对象
    private static Log logger = LogFactory.getLog(GroupStandardListPlugin.class);

    /**
     * 屏蔽父类表头过滤控件
     */
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        // 屏蔽父类控件
        e.setCancel(true);
    }


    /**
     * 根据分组id获取主数据过滤条件
     *
     * @param nodeId
     * @return
     */
    private QFilter genRefreshFilter(String nodeId) {
        //对单据显示参数进行获取
        ListShowParameter param = (ListShowParameter) getView().getFormShowParameter();
        // The form id may be an extension form, so its meta set plus itself is searched for a
        // known base entity, checking customer before supplier and material; selectfield is the
        // column stem used in the join.
        String entity = param.getBillFormId();
        //获取具体单据
        String selectfield = "";
        String groupStandardPk = "";
        Set<String> entitys = GroupStandardUtils.getFormmeta(entity);
        entitys.add(entity);
        if (entitys.contains("bd_customer")) {
            entity = "bd_customer";
            selectfield = "customer";
        } else if (entitys.contains("bd_supplier")) {
            entity = "bd_supplier";
            selectfield = "supplier";
        } else if (entitys.contains("bd_material")) {
            entity = "bd_material";
            selectfield = "material";
        }
        // Default standard configured for the entity, used only when the combo has no value yet.
        groupStandardPk = GroupStandardUtils.getGroupstandardset(entity, entity);
        QFilter qFilter = null;
        // Null means the combo was never filled, so the configured default is used; a blank value
        // means no standard is available, and the returned id-in-empty-list filter matches no
        // rows.
        Object value = getModel().getValue(PROP_STANDARDLST);
        if (value == null) {
            value = Long.valueOf(groupStandardPk);
        } else if (StringUtils.isBlank(value)) {
            return new QFilter(PROP_ID, "in", new ArrayList<>());
        }
        // A blank focus node is treated as the root id, which later returns no group restriction.
        if (StringUtils.isBlank(nodeId)) {
            nodeId = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
        }
        String isShowAllNoOrg = param.getCustomParam(ISSHOWALLNOORG);
        //查找业务单元
        Set<Long> useOrgs = getUseOrgs(param, entity, value.toString());

        // Outside lookup mode an empty use-org set also yields a filter that matches nothing; in
        // lookup mode the code continues with the empty set.
        if (!param.isLookUp() && useOrgs.isEmpty()) {
            return new QFilter(PROP_ID, "in", new ArrayList<>());
        }
        //获取所有使用组织的组织范围
        Set<Long> groupOrgs = getorgAndParentOrg(entity, useOrgs);

        //构造sql
        String alias = BusinessDataServiceHelper.newDynamicObject(entity).getDataEntityType().getAlias();
        List<Long> paramList = new ArrayList<>();
        StringBuilder useTable = new StringBuilder();
        // 查询所有业务组织的关联组织
        if (groupOrgs == null || groupOrgs.size() <= 0) {
            isShowAllNoOrg = ISSHOWALLNOORG_TRUE;
        }
        //区分树节点和列表切换
        useTable.append(" inner JOIN ").append(alias).append(ENTITY_GROUPDETAIL)
                .append(" ur on ur.f").append(selectfield).append("id = ").append(entity).append(".fid ");
        // At the root, qFilter is still null, so setFilter adds nothing and the list is not
        // limited by group.
        if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(nodeId)) {
            return qFilter;
        } else {
            Object iscontainlower = null;
            if (param.isLookUp()) {
                iscontainlower = getModel().getValue("iscontainlower");
            }
            // Lower groups are included unless the lookup form's iscontainlower field holds
            // "false"; outside lookup mode the value stays null, so this branch is always taken
            // there.
            if (!StringUtils.isNotBlank(iscontainlower) || !FLAG_COLSELOWER.equals(iscontainlower.toString())) {
                List<Long> groupIds = new ArrayList<>();
                if (!ISSHOWALLNOORG_TRUE.equals(isShowAllNoOrg)) {
                    // Group ids come from GroupStandardUtils for this standard and node,
                    // restricted to groupOrgs unless show-all is on.
                    groupIds = GroupStandardUtils.queryGroupsByGroupId(entity, value, nodeId, groupOrgs);
                } else {
                    groupIds = GroupStandardUtils.queryGroupsByGroupId(entity, value, nodeId);
                }

                // Ids are joined into a literal list, e.g. [101, 102] gives " and  ur.fgroupId in
                // ( 101,102)"; if no ids come back, the join is kept with no group condition.
                StringBuilder groupIdStr = new StringBuilder();
                if (groupIds != null && groupIds.size() >= 1) {
                    for (Object groupId : groupIds) {
                        if (StringUtils.isBlank(groupIdStr)) {
                            groupIdStr.append(groupId);
                        } else {
                            groupIdStr.append(',').append(groupId);
                        }
                    }
                    if (StringUtils.isNotBlank(groupIdStr)) {
                        useTable.append(" and  ur.fgroupId in ( ").append(groupIdStr).append(')');
                    }
                }
            } else {
                // Exact match binds the node id as the only SQL parameter, so the node id must
                // parse as a long here.
                useTable.append(" and  ur.fgroupId = ?");
                paramList.add(Long.valueOf(nodeId));
            }
        }

        // joinSQL applies the built join text and its parameters to the resolved entity.
        qFilter = QFilter.joinSQL(entity, useTable.toString(), paramList.toArray());
        return qFilter;
    }

    /**
     * 初始化下拉值及默认值
     *
     */
    private List<Map<String, Object>> getComData() {
        // Same entity resolution as genRefreshFilter, customer checked first.
        ListShowParameter param = (ListShowParameter) getView().getFormShowParameter();
        String entity = param.getBillFormId();
        Set<String> entitys = GroupStandardUtils.getFormmeta(entity);
        entitys.add(entity);
        if (entitys.contains("bd_customer")) {
            entity = "bd_customer";
        } else if (entitys.contains("bd_supplier")) {
            entity = "bd_supplier";
        } else if (entitys.contains("bd_material")) {
            entity = "bd_material";
        }
        String isShowAllNoOrg = param.getCustomParam(ISSHOWALLNOORG);
        String defGroupStandard = getDefGroupStandard(param, entity);
        // createOrg is written to the page cache by filterContainerSearchClick before it calls
        // here, so the options follow the org chosen in the filter panel; the derived org sets are
        // cached as JSON under createOrgs and orgs.
        String createOrg = getPageCache().get("createOrg");
        Set<Long> createOrgs = GroupStandardUtils.getCreateOrgs(param, entity, defGroupStandard, createOrg);
        getPageCache().put("createOrgs", SerializationUtils.toJsonString(createOrgs));
        Set<Long> orgs = GroupStandardUtils.getGroupOrgId(entity, createOrgs);
        getPageCache().put("orgs", SerializationUtils.toJsonString(orgs));
        Set<Long> groupStandard = new HashSet<>();
        // Three cases: no default and some create orgs gives the standards of those orgs, or an
        // empty list if there are none; no default and no create orgs turns on show-all; a default
        // gives only that standard.
        if (StringUtils.isBlank(defGroupStandard)) {
            if (!createOrgs.isEmpty()) {
                groupStandard = GroupStandardUtils.getGroupStandard(entity, createOrgs, true);
                if (groupStandard == null || groupStandard.size() == 0) {
                    return new ArrayList<>(0);
                }
            } else {
                isShowAllNoOrg = ISSHOWALLNOORG_TRUE;
            }

        } else {
            groupStandard.add(Long.valueOf(defGroupStandard));
        }
        // Only the show-all case arrives here with an empty set; a hard-coded id is then added by
        // the entity name substring.
        if (groupStandard == null || groupStandard.size() == 0) {
            if (entity.contains("supplier")) {
                groupStandard.add(716529547008326656L);
            } else if (entity.contains("customer")) {
                groupStandard.add(712984405228187648L);
            } else if (entity.contains("material")) {
                groupStandard.add(730148448254487552L);
            }
        }

        QFilter idFilter = new QFilter(PROP_ID, "in", groupStandard);
        QFilter[] filters = {idFilter};
        // Show-all replaces the id filter rather than adding to it, so every standard whose enable
        // is "1" is listed.
        if (ISSHOWALLNOORG_TRUE.equals(isShowAllNoOrg)) {
            QFilter enableFilter = new QFilter(PROP_ENABLE, "=", NO_GROUP);
            filters = new QFilter[]{enableFilter};
        }
        // Standards load from the entity name plus groupstandard, sorted by name; each becomes an
        // id and name string pair for setComboEdit.
        DynamicObject[] bizMap = BusinessDataServiceHelper
                .load(entity + ENTITY_GROUPSTANDARD,
                        "id,number,name",
                        filters,
                        "name");
        if (bizMap == null || bizMap.length == 0) {
            return new ArrayList<>(0);
        }

        List<Map<String, Object>> listStandard = new ArrayList<>(bizMap.length);
        for (DynamicObject en : bizMap) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", en.get("id").toString());
            map.put("name", en.get("name").toString());
            listStandard.add(map);
        }
        return listStandard;
    }

    /**
     * 获取当前分组标准主键id
     *
     * @param param
     * @param entity
     * @return
     */
    private String getDefGroupStandard(ListShowParameter param, String entity) {
        // Delegates to GroupStandardUtils with the show parameter and the resolved entity.
        return GroupStandardUtils.getDefGroupStandard(param, entity);
    }

    /**
     * 树节点点击事件:单点分组标准重新加载树
     */
    public void treeNodeClick(TreeNodeEvent e) {
        // The node is searched up to 20 levels under the cached root; clicks on nodes not found
        // there, and on the no-group node, are ignored.
        String nodeId = e.getNodeId().toString();
        TreeNode rootNode = getTreeModel().getRoot();
        TreeNode treeNode = null;
        if (rootNode != null) {
            treeNode = rootNode.getTreeNode(nodeId, 20);// 会对节点是否存在校验
        }
        if (Objects.nonNull(treeNode)) {
            if (NO_GROUP.equals(nodeId)) {
                return;
            }
            // Asks the tree view to load the children of the clicked node under its parent.
            treeListView.getTreeView().queryTreeNodeChildren(e.getParentNodeId().toString(), nodeId);
        } else {
            return;
        }
    }

    public void initialize() {
        // Registers the click listener for the btn_open control.
        this.addClickListeners(OP_OPEN);
    }

    @Override
    public void initializeTree(EventObject e) {
        // 先初始化树
        super.initializeTree(e);
        // initTree runs only after the parent has set up the tree.
        logger.info("GroupStandardListPlugin initializeTree initTree.");
        // 初始化树节点
        initTree();
    }

    /**
     * 展开子节点异步加载
     */
    public void refreshNode(RefreshNodeEvent e) {

        List<QFilter> qfs = null;
        // Persisted tree filters from the show parameter are passed on to every child query.
        ListShowParameter param = (ListShowParameter) getView().getFormShowParameter();

        TreeFilterParameter tfp = param.getTreeFilterParameter();
        qfs = tfp.getQFilters();
        // On first load the combo is empty, so it is filled and a standard chosen before any child
        // query reads it.
        if (getModel().getValue(PROP_STANDARDLST) == null || "".equals(getModel().getValue(PROP_STANDARDLST))) {
            //对单据显示参数进行获取
            String entity = param.getBillFormId();
            List<Map<String, Object>> standardLists = getComData();
            setComboEdit(standardLists);
            String groupStandard = "";
            // A groupStandard custom parameter is the preferred choice when present.
            if (param.getCustomParam(CP_GROUPSTANDARD) != null && StringUtils.isNotBlank(param.getCustomParam(CP_GROUPSTANDARD).toString())) {
                groupStandard = param.getCustomParam(CP_GROUPSTANDARD).toString();
            }
            String defGroupStandard = "";
            Set<String> entitys = GroupStandardUtils.getFormmeta(entity);
            entitys.add(entity);
            // Supplier is checked first here; in lookup mode the default is looked up with the
            // calling form's id instead of the entity.
            if (entitys.contains("bd_supplier")) {
                if (param.isLookUp()) {
                    defGroupStandard = GroupStandardUtils.getGroupstandardset("bd_supplier", param.getParentFormId());
                } else {
                    defGroupStandard = GroupStandardUtils.getGroupstandardset("bd_supplier", "bd_supplier");
                }
            } else if (entitys.contains("bd_customer")) {
                if (param.isLookUp()) {
                    defGroupStandard = GroupStandardUtils.getGroupstandardset("bd_customer", param.getParentFormId());
                } else {
                    defGroupStandard = GroupStandardUtils.getGroupstandardset("bd_customer", "bd_customer");
                }
            } else if (entitys.contains("bd_material")) {
                if (param.isLookUp()) {
                    defGroupStandard = GroupStandardUtils.getGroupstandardset("bd_material", param.getParentFormId());
                } else {
                    defGroupStandard = GroupStandardUtils.getGroupstandardset("bd_material", "bd_material");
                }
            }
            List<String> standardIds = new ArrayList<>();
            if (standardLists != null && standardLists.size() > 0) {
                for (Map<String, Object> standardMap : standardLists) {
                    standardIds.add(standardMap.get("id").toString());
                }
            }
            // If options exist and the default is not among them, the first option wins and
            // overrides the custom parameter, e.g. options [10, 20] with default 30 gives 10; with
            // default 20 and no custom parameter, 20 is set.
            if (standardIds.size() > 0 && !standardIds.contains(defGroupStandard)) {
                groupStandard = standardIds.get(0);
            }
            if (!StringUtils.isBlank(groupStandard)) {
                getModel().setValue(PROP_STANDARDLST, groupStandard);
            } else {
                getModel().setValue(PROP_STANDARDLST, defGroupStandard);
            }
            //同步到前端
            getView().updateView(PROP_STANDARDLST);
        }
        // The no-group node gets an empty child list without a query.
        String nodeId = e.getNodeId().toString();
        if (NO_GROUP.equalsIgnoreCase(nodeId)) {
            e.setChildNodes(new ArrayList<TreeNode>());
            return;
        }

        // A cached isOpenAll of "true" loads the whole subtree at once and opens every node;
        // otherwise only one level is loaded.
        String isOpenAll = getPageCache().get("isOpenAll");
        boolean flag = false;
        if (isOpenAll != null) {
            if (Boolean.TRUE.toString().equals(isOpenAll)) {
                flag = true;
            }
        }

        // Text format of the tree list model, when the view has one, controls how node names are
        // built.
        String textFormat = "";
        ITreeListView treeView = getTreeListView();
        if (treeView != null) {
            ITreeModel treeModel = treeView.getTreeModel();
            if (treeModel instanceof TreeListModel) {
                TreeListModel treeListModel = (TreeListModel) treeModel;
                textFormat = treeListModel.getTextFormat();
            }
        }

        List<TreeNode> treeNodes = getTreeChildren(nodeId, flag, flag, textFormat, qfs);
        e.setChildNodes(treeNodes);
    }

    /**
     * 获取某个父节点下的所有子节点
     * 采用递归算法获取所有子节点--两种方式：1:加载所有子节点 2:加载第一层子节点
     *
     * @param nodeId
     * @param isGetAllSub 是否展开所有子节点
     * @param isOpen      是否展开当前节点
     * @param textFormat  展示名称的格式
     * @param qfs         持久化过滤条件
     * @return 封装整棵子树的数据集合
     */
    private List<TreeNode> getTreeChildren(String nodeId, boolean isGetAllSub, boolean isOpen, String textFormat, List<QFilter> qfs) {
        // 查询子节点
        String standard = (String) getModel().getValue(PROP_STANDARDLST);
        // Entity resolution checks supplier first, as in refreshNode.
        ListShowParameter param = (ListShowParameter) getView().getFormShowParameter();
        String entity = param.getBillFormId();
        Set<String> entitys = GroupStandardUtils.getFormmeta(entity);
        entitys.add(entity);

        if (entitys.contains("bd_supplier")) {
            entity = "bd_supplier";
        } else if (entitys.contains("bd_customer")) {
            entity = "bd_customer";
        } else if (entitys.contains("bd_material")) {
            entity = "bd_material";
        }
        // An empty combo falls back to the entity's configured default standard.
        if (kd.bos.util.StringUtils.isEmpty(standard)) {
            standard = GroupStandardUtils.getGroupstandardset(entity, entity);
        }
        Set<Long> useOrgs = getUseOrgs(param, entity, standard);
        Set<Long> orgs = getorgAndParentOrg(entity, useOrgs);
        QFilter standardFilter = new QFilter(PROP_STANDARD, "=", Long.valueOf(standard));
        // The root id maps to parent 0, the parent value of top-level groups.
        if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(nodeId)) {
            nodeId = "0";
        }
        // Any other node id must parse as a long.
        QFilter parentFilter = new QFilter(PROP_PARENT, "=", Long.valueOf(nodeId));
        QFilter orgFilter = new QFilter("createorg", "in", orgs);

        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters = addQFilters(qFilters, standardFilter, parentFilter);
        //增加业务单元控制

        String isShowAllNoOrg = param.getCustomParam(ISSHOWALLNOORG);
        // Without an org scope the create-org restriction is skipped, matching genRefreshFilter.
        if (orgs == null || orgs.size() <= 0) {
            isShowAllNoOrg = ISSHOWALLNOORG_TRUE;
        }
        if (!ISSHOWALLNOORG_TRUE.equals(isShowAllNoOrg)) {
            qFilters.add(orgFilter);
        }
        // Only groups whose enable is "1" and status is "C" appear, further narrowed by any
        // persisted tree filters.
        QFilter enableFilter = new QFilter(PROP_ENABLE, "=", NO_GROUP);
        QFilter statusFilter = new QFilter(PROP_STATUS, "=", "C");
        qFilters.add(enableFilter);
        qFilters.add(statusFilter);

        if (qfs != null && qfs.size() > 0) {
            qFilters.addAll(qfs);
        }

        DynamicObjectCollection datas = QueryServiceHelper.query(entity + ENTITY_GROUP,
                "id,number,name,parent,longnumber",
                qFilters.toArray(new QFilter[0]));

        //对datas按照number排序
        List<DynamicObject> groups = datas.stream().sorted((a, b) -> {
            // Numbers compare as strings, so ordering is lexicographic: "10" sorts before "9".
            return a.getString("number").compareTo(b.getString("number"));
        }).collect(Collectors.toList());

        List<TreeNode> treeNodes = new ArrayList<>(datas.size());
        // Ids of all returned groups, used to learn in one query which of them have children
        // instead of one query per node.
        Set<Long> parentIds = new HashSet<>(datas.size());
        for (DynamicObject group : groups) {
            if (group == null) {
                continue;
            }
            parentIds.add(group.getLong("id"));
        }
        // Builds "select fparentid from t_<entity>group where fparentid in (...) and fcreateorgid
        // in (...) group by fparentid"; each condition is added only when its set is non-empty,
        // and the org condition only when show-all is off.
        SqlBuilder sql = new SqlBuilder();
        sql.append(SQL_F + entity + ENTITY_GROUP);
        boolean andFlag = false;
        boolean whereFlag = false;
        if (parentIds.size() > 0) {
            sql.append(" where ");
            sql.appendIn("fparentid", new ArrayList<>(parentIds));
            whereFlag = true;
            andFlag = true;
        }
        if (!ISSHOWALLNOORG_TRUE.equals(isShowAllNoOrg)) {
            // orgs is non-empty here, since an empty set forced show-all above.
            if (orgs.size() > 0) {
                if (!whereFlag) {
                    sql.append(" where ");
                }
                if (andFlag) {
                    // No space is inserted around "and"; it follows the parent condition's closing
                    // parenthesis, and SqlBuilder starts an in condition with a space.
                    sql.append("and").appendIn("fcreateorgid", new ArrayList<>(orgs));
                } else {
                    sql.appendIn("fcreateorgid", new ArrayList<>(orgs));
                }
            }
        }

        sql.append(" group by fparentid");
        // The result is the set of listed group ids that are the parent of at least one row under
        // the same org condition; this check does not filter on enable or status.
        Set<Long> hasChildIds = DB.query(DBRoute.basedata, sql, rs -> {
            Set<Long> pids = new HashSet<>(datas.size());
            while (rs != null && rs.next()) {
                pids.add(rs.getLong("fparentid"));
            }
            return pids;
        });

        for (DynamicObject group : groups) {
            // A group with id 0 is the root record and is skipped.
            if (group.getLong("id") == 0L) {
                // 排除根节点
                continue;
            }
            TreeNode treeNode = new TreeNode();
            treeNode.setId(group.getString("id"));
            Long parent = group.getLong("parent");
            // Top-level groups point at the root id so they attach under the tree root.
            treeNode.setParentid((parent == 0L) ? "8609760E-EF83-4775-A9FF-CCDEC7C0B689" : group.getString("parent"));
            treeNode = getLocaleStringName(group, textFormat, treeNode);
            treeNode.setLongNumber(group.getString(PROP_LONGNUMBER));

            //如果有子节点则查询子节点
            if (hasChildIds.contains(group.getLong("id"))) {
                // With isGetAllSub the subtree is built recursively, two queries per node that has
                // children; otherwise an empty child list marks the node as expandable so
                // refreshNode loads it on demand.
                if (isGetAllSub) {
                    treeNode.addChildren(getTreeChildren(group.getString("id"), isGetAllSub, isOpen, textFormat, qfs));
                } else {
                    treeNode.addChildren(new ArrayList<>());
                }
            }
            if (isOpen) {
                treeNode.setIsOpened(isOpen);
            }
            treeNodes.add(treeNode);
        }
        return treeNodes;
    }

    public void expendTreeNode(TreeNodeEvent e) {

        // Like treeNodeClick, a blank id or a node not found within 20 levels is ignored.
        TreeNode rootNode = getTreeModel().getRoot();
        String nodeId = (String) e.getNodeId();

        TreeNode treeNode = null;
        if (Objects.nonNull(rootNode) && !StringUtils.isBlank(nodeId)) {
            treeNode = rootNode.getTreeNode(nodeId, 20);// 会对节点是否存在校验
        } else {
            return;
        }
        if (Objects.isNull(treeNode)) {
            return;
        }

        // The model reloads the node, and the refreshed node is returned opened as the expanded
        // node.
        TreeNode node = getTreeListView().getTreeModel().refreshNode(nodeId);
        if (node == null) {
            return;
        }
        node.setIsOpened(true);
        e.setExpandedNode(node);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Existing group-detail filters are removed before the new one is added, so changing the
        // focused node does not stack group joins.
        super.setFilter(e);
        //获取树数据
        String nodeId = getTreeListView().getTreeView().getTreeState().getFocusNodeId();
        List<QFilter> qFilters = e.getQFilters();
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();
            if (qFilter == null) {
                continue;
            }
            String property = qFilter.getProperty();
            if (StringUtils.isBlank(property) || !property.contains(ENTITY_GROUPDETAIL)) {
                continue;
            }
            iterator.remove();
        }
        // The group filter is added only when it is non-null and the page cache flag
        // isQueryUserFavorite is not "true"; at the root the filter is null and nothing is added.
        String isQueryUserFavorite = getView().getPageCache().get("isQueryUserFavorite");
        QFilter filter = genRefreshFilter(nodeId);
        if (((filter != null) && (isQueryUserFavorite == null)) ||
                (filter != null && isQueryUserFavorite != null && !"true".equals(isQueryUserFavorite))) {
            qFilters.add(filter);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Changing the standard caches it under "standard" and rebuilds the tree: with no root
        // from the model the whole view refreshes, otherwise all nodes are replaced by the new
        // root and a click on it loads its children and refocuses the list.
        if (PROP_STANDARDLST.equals(propertyName)) {
            TreeView treeView = getTreeListView().getTreeView();
            String groupStandard = getModel().getValue(PROP_STANDARDLST).toString();
            getPageCache().put("standard", groupStandard);
            // 重新获取数据替换树缓存模型
            TreeNode root = getTreeModel().createRootNode();
            if (root == null) {
                treeListView.refreshTreeView();
            } else {
                treeListView.getTreeView().deleteAllNodes();
                treeView.addNode(root);
                treeView.treeNodeClick("", root.getId());
            }
            // Search keys kept for the old tree are dropped after the rebuild.
            clearPageCache();
        }
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {

        // Keeps the tree from going back to its root for this search.
        TreeListModel tr = (TreeListModel) this.getTreeModel();
        //设置选种未发生改变
        tr.setGobackToRoot(false);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
        if (customFiterList == null) {
            return;
        }
        String orgId = null;
        List<String> standardIds = null;
        // Only the first customfilter entry on useorg.id that has a value is acted on; the method
        // returns after handling it.
        for (Map<String, List<Object>> customFiter : customFiterList) {
            List<Object> fieldNames = customFiter.get("FieldName");
            if (fieldNames == null || fieldNames.size() == 0
                    || !USEORG_FILEDNAME.equals(fieldNames.get(0))) {
                continue;
            }
            List<Object> orgIds = customFiter.get("Value");
            if (orgIds == null || orgIds.size() == 0) {
                continue;
            }
            orgId = String.valueOf(orgIds.get(0));
            String createOrg = getPageCache().get("createOrg");
            // The same org as cached means combo and tree stay as they are.
            if (orgId.equals(createOrg)) {
                return;
            }
            // Must precede getComData, which reads createOrg from the page cache.
            getPageCache().put("createOrg", orgId);
            List<Map<String, Object>> standardLists = getComData();
            setComboEdit(standardLists);

            ListShowParameter param = (ListShowParameter) getView().getFormShowParameter();
            String entity = param.getBillFormId();
            String groupStandard = "";
            String defGroupStandard = "";
            Set<String> entitys = GroupStandardUtils.getFormmeta(entity);
            entitys.add(entity);
            // Unlike refreshNode, the default is looked up with the entity as both arguments, even
            // in lookup mode.
            if (entitys.contains("bd_supplier")) {
                defGroupStandard = GroupStandardUtils.getGroupstandardset("bd_supplier", "bd_supplier");
            } else if (entitys.contains("bd_customer")) {
                defGroupStandard = GroupStandardUtils.getGroupstandardset("bd_customer", "bd_customer");
            } else if (entitys.contains("bd_material")) {
                defGroupStandard = GroupStandardUtils.getGroupstandardset("bd_material", "bd_material");
            }

            standardIds = new ArrayList<>();
            if (standardLists != null && standardLists.size() > 0) {
                for (Map<String, Object> standardMap : standardLists) {
                    standardIds.add(standardMap.get("id").toString());
                }
            }
            //若分组为null
            if (standardIds == null || standardIds.size() == 0) {
                TreeView treeView = getTreeListView().getTreeView();
                // 重新获取数据替换树缓存模型
                TreeNode root = getTreeModel().createRootNode();
                if (root == null) {
                    treeListView.refreshTreeView();
                } else {
                    treeListView.getTreeView().deleteAllNodes();
                    treeView.addNode(root);
                    getModel().setValue(PROP_STANDARDLST, "");
                    treeView.queryTreeNodeChildren("", root.getId());
                }
                return;
            }
            // 默认分组标准不在可选范围内时，取第一个可选分组标准
            if (!standardIds.contains(defGroupStandard)) {
                groupStandard = standardIds.get(0);
            }
            // Otherwise the default stays selected, e.g. options [10, 20] with default 20 sets 20.
            if (!StringUtils.isBlank(groupStandard)) {
                getModel().setValue(PROP_STANDARDLST, groupStandard);
            } else {
                getModel().setValue(PROP_STANDARDLST, defGroupStandard);
            }
            // Same rebuild as in propertyChanged, but loading the root's children with
            // queryTreeNodeChildren instead of a click.
            TreeView treeView = getTreeListView().getTreeView();
            // 重新获取数据替换树缓存模型
            TreeNode root = getTreeModel().createRootNode();
            if (root == null) {
                treeListView.refreshTreeView();
            } else {
                treeListView.getTreeView().deleteAllNodes();
                treeView.addNode(root);
                treeView.queryTreeNodeChildren("", root.getId());
            }
            clearPageCache();
            return;
        }

    }

    private void clearPageCache() {
        // The four search-related keys are prefixed with the page id and are removed after each
        // tree rebuild so a later search does not reuse entries from the replaced tree.
        String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
        String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
        String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";
        getPageCache().remove(searchNodesCacheKey);
        getPageCache().remove(matchNodesCacheKey);
        getPageCache().remove(oldSearchTextCacheKey);
        getPageCache().remove(searchIndexCacheKey);
    }
}
