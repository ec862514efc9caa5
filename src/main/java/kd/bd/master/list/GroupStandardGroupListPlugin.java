/*
 * Drives a tree-plus-list page for the group records of customer, supplier or material master
 * data, where groups are organised under a selectable group standard and filtered by a business
 * org. filterContainerInit seeds the org filter column and caches the chosen org as "createOrg".
 * refreshNode and filterContainerSearchClick use getComData to fill the standard combo
 * (cmbstandardlst) and pick a standard, and getTreeChildren builds tree nodes for that standard,
 * parent and org set. setFilter swaps the list's own org filters for genRefreshFilter's standard,
 * org and node conditions plus a data-permission rule. Page-cache keys such as "createOrg",
 * "standard", "createOrgs", "orgs" and "customfilter" carry state between these events, and
 * operations and hyperlink edits are checked against the permissions of the cached org.
 */
package kd.bd.master.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.master.util.GroupStandardUtils;
import kd.bos.base.BasedataHelper;
import kd.bos.base.IBasedataController;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.tree.TreeFilterParameter;

/**
 * Also listens for F7 selection in the filter container; registerListener adds it there, so the
 * org picker is limited to the orgs that the group settings allow.
 */
public class GroupStandardGroupListPlugin extends GroupTempListPlugin implements BeforeFilterF7SelectListener {

	/**
	 * Id of the synthetic tree root. getTreeChildren maps it to parent 0, genRefreshFilter treats
	 * it like a blank node (no node condition), and setFilter drops any filter whose property
	 * equals it.
	 */
	public static final String ROOTNODEID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
	public static final String ENTITY_CUSTOMER = "bd_customer";
	public static final String ENTITY_SUPPLIER = "bd_supplier";
	public static final String ENTITY_MATERIAL = "bd_material";
	public static final String ENTITY_GROUPDETAIL = "groupdetail";
    public static final String ENTITY_GROUPSTANDARD = "groupstandard";
    public static final String PROP_STANDARDLST = "cmbstandardlst";
    /**
     * Node id for which refreshNode returns an empty child list and treeNodeClick skips the child
     * query.
     */
    private static final String NO_GROUP = "1";
	public static final String ENTITY_GROUP = "group";
	public static final String PROP_ID = "id";
	public static final String PROP_STANDARD = "standard";
	public static final String PROP_PARENT = "parent";
	public static final String PROP_GROUP = "group";
	public static final String PROP_SUPPLIER = "supplier";
	public static final String PROP_CUSTOMER = "customer";
	public static final String PROP_MATERIAL = "material";
	public static final String PROP_LONGNUMBER = "longnumber";
	public static final String PROP_ENABLE = "enable";
    public static final String ENTITY_MATERIALGROUPSTANDARD = "bd_materialgroupstandard";
    public static final String ENTITY_SUPPLIERGROUPSTANDARD = "bd_suppliergroupstandard";
    public static final String ENTITY_CUSTOMERGROUPSTANDARD = "bd_customergroupstandard";
    private static final String TBL_GROUPSTANDARD = "tblgroupstandard";
	private static final String USEORG_FILEDNAME = "useorg";
	public static final String OP_OPEN = "btn_open";
	/**
	 * Compared with the string form of the "iscontainlower" field in genRefreshFilter; a match
	 * narrows the list to the focused node alone.
	 */
	public static final String FLAG_COLSELOWER = "false";
	/**
	 * Compared with the string form of the "iscontainnow" field; a match removes the focused node
	 * itself from the list.
	 */
	public static final String FLAG_COLSENOW = "false";
	
	public static final String OP_SAVE = "save";
	public static final String OP_DELETE = "delete";
	public static final String OP_NEW = "new";
	public static final String OP_DISABLE = "disable";
	public static final String OP_ENABLE = "enable";
	public static final String OP_EXPORTLIST = "exportlist";
	public static final String OP_EXPORTLIST_EXPT = "exportlist_expt";
	public static final String OP_EXPORTLISTBYSELECTFIELDS = "exportlistbyselectfields";
	public static final String OP_IMPORTDATA = "importdata";
	public static final String OP_IMPORTDETAILS = "importdetails";
	public static final String OP_IMPORTTEMPLATELIST = "importtemplatelist";
	public static final String OP_COPY = "copy";
	public static final String ISSHOWALLNOORG = "isShowAllNoOrg";
	public static final String ISSHOWALLNOORG_TRUE = "true";
	/**
	 * Filter-container values keyed by "fastfilter" and "customfilter"; built once in
	 * filterContainerInit while null, then replaced by the values from each search click.
	 */
	private Map<String,List<Map<String,List<Object>>>> filterValues = null;
	private List<Map<String,List<Object>>> customfilter = null;
	/**
	 * Prefix of the child-count query; getTreeChildren appends the entity plus "group", e.g.
	 * "select fparentid from t_bd_suppliergroup".
	 */
	private static final String SQL_F = "select fparentid from t_";
	
	
	@Override
	public void buildTreeListFilter(BuildTreeListFilterEvent e) {
		// Cancels the default tree-list filter; the list is filtered by setFilter through
		// genRefreshFilter instead.
		e.setCancel(true);
	}
	
	/**
	 * 按当前分组标准、组织和选中节点构造列表过滤条件
	 */
	private QFilter genRefreshFilter(String nodeId) {
		// A null result tells setFilter to add no extra condition.
		QFilter qFilter = null;
		ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
		String entity = param.getBillFormId();
		// In lookup mode a caller that already filtered by create org and standard keeps its own
		// filter while the root or no node is focused.
		if (param.isLookUp()) {
			List<QFilter> filters = param.getListFilterParameter().getQFilters();
			for (QFilter filter : filters) {
				String filterStr = filter.toString();
				//已带创建组织和分组标准过滤且选中根节点时，不再追加过滤
				if (filterStr.contains("createorg") && filterStr.contains(PROP_STANDARD)
						&& (StringUtils.isBlank(nodeId) || nodeId.equals(ROOTNODEID))) {
					return qFilter;
				}
			}
		}
		String groupStandardPk = "";
		// Normalises the form id to its master-data entity; "customer" is tested first, so any id
		// containing it maps to bd_customer, and the group entity becomes entity + "group", e.g.
		// "bd_customergroup".
		if (entity.contains("customer"))
			entity = ENTITY_CUSTOMER;
		else if (entity.contains("supplier"))
			entity = ENTITY_SUPPLIER;
		else if (entity.contains("material"))
			entity = ENTITY_MATERIAL;
		groupStandardPk = GroupStandardUtils.getGroupstandardset(entity, entity + ENTITY_GROUP);
		// A null combo means no standard has been chosen yet, so the configured default is used;
		// an empty string, which filterContainerSearchClick sets when the org has no standards,
		// yields an id-in-empty-list filter that matches no rows.
		Object value = this.getModel().getValue(PROP_STANDARDLST);
		if (value == null) {
			value = groupStandardPk;
		} else if (StringUtils.isBlank(value)) {
			return new QFilter(PROP_ID, "in", new ArrayList<Long>());
		}
		String standardId = value.toString();
		// Outside lookup mode, having no use orgs for this standard also yields a filter that
		// matches nothing.
		Set<Long> useOrgs = getUseOrgs(param, entity + ENTITY_GROUP, standardId);
		if (!param.isLookUp() && useOrgs.isEmpty()) {
			return new QFilter(PROP_ID, "in", new ArrayList<Long>());
		}
		Set<Long> orgs = getorgAndParentOrg(entity, useOrgs);
		// The standard value must parse as a long here.
		qFilter = new QFilter(PROP_STANDARD, "=", Long.valueOf(standardId));
		String isShowAllNoOrg = (String) param.getCustomParam(ISSHOWALLNOORG);
		// With no orgs to filter by, the create-org condition is dropped exactly as if the caller
		// had asked to show all.
		if (orgs == null || orgs.size() <= 0) {
			isShowAllNoOrg = ISSHOWALLNOORG_TRUE;
		}
		if (!ISSHOWALLNOORG_TRUE.equals(isShowAllNoOrg)) {
			qFilter.and(new QFilter("createorg", "in", orgs));
		}
		// A real focused node adds a node condition; the root or a blank id leaves only the
		// standard and org conditions.
		if (!ROOTNODEID.equals(nodeId) && !StringUtils.isBlank(nodeId)) {
			Object iscontainlower = null;
			if (param.isLookUp()) {
				iscontainlower = this.getModel().getValue("iscontainlower");
			}
			//不包含下级时只取当前节点
			if (iscontainlower != null && StringUtils.isNotBlank(iscontainlower)
					&& FLAG_COLSELOWER.equals(iscontainlower.toString())) {
				qFilter.and(new QFilter(PROP_ID, "=", Long.valueOf(nodeId)));
				return qFilter;
			}
			// The id list comes from GroupStandardUtils for the node within the standard; when
			// orgs are enforced the same org set is passed so the ids agree with the create-org
			// condition.
			List<Long> groupIds = new ArrayList<Long>();
			if (!ISSHOWALLNOORG_TRUE.equals(isShowAllNoOrg)) {
				groupIds = GroupStandardUtils.queryGroupsByGroupId(entity, value, nodeId, orgs);
			} else {
				groupIds = GroupStandardUtils.queryGroupsByGroupId(entity, value, nodeId);
			}
			qFilter.and(new QFilter(PROP_ID, "in", groupIds));
			Object iscontainnow = null;
			if (param.isLookUp()) {
				iscontainnow = this.getModel().getValue("iscontainnow");
			}
			//不包含本级时排除当前节点
			if (iscontainnow != null && StringUtils.isNotBlank(iscontainnow)
					&& FLAG_COLSENOW.equals(iscontainnow.toString())) {
				qFilter.and(new QFilter(PROP_ID, "!=", Long.valueOf(nodeId)));
				return qFilter;
			}
			return qFilter;
		}
		return qFilter;
	}
	
	/**
	 * 取当前组织可用的分组标准下拉数据
	 */
	private List<Map<String, Object>> getComData() {
		// Builds the combo items for the standard selector and, as a side effect, caches the org
		// sets in the page cache under "createOrgs" and "orgs".
		ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
		String entity = param.getBillFormId();
		if (entity.contains("customer"))
			entity = ENTITY_CUSTOMER;
		else if (entity.contains("supplier"))
			entity = ENTITY_SUPPLIER;
		else if (entity.contains("material"))
			entity = ENTITY_MATERIAL;
		String isShowAllNoOrg = (String) param.getCustomParam(ISSHOWALLNOORG);
		// A non-blank default standard from the show parameter pins the combo to that single
		// standard.
		String defGroupStandard = GroupStandardUtils.getDefGroupStandard(param, entity);
		String createOrg = this.getPageCache().get("createOrg");
		Set<Long> createOrgs = GroupStandardUtils.getCreateOrgs(param, entity + ENTITY_GROUP, defGroupStandard, createOrg);
		this.getPageCache().put("createOrgs", SerializationUtils.toJsonString(createOrgs));
		Set<Long> orgs = GroupStandardUtils.getGroupOrgId(entity, createOrgs);
		this.getPageCache().put("orgs", SerializationUtils.toJsonString(orgs));
		Set<Long> groupStandard = new HashSet<Long>();
		if (StringUtils.isBlank(defGroupStandard)) {
			// Without a default, the standards come from the create orgs; an org set that yields
			// no standard returns an empty list, while an empty org set switches to showing all.
			if (!createOrgs.isEmpty()) {
				groupStandard = GroupStandardUtils.getGroupStandard(entity, createOrgs, true);
				if (groupStandard == null || groupStandard.size() == 0) {
					return new ArrayList<Map<String, Object>>(0);
				}
			} else {
				isShowAllNoOrg = ISSHOWALLNOORG_TRUE;
			}
		} else {
			groupStandard.add(Long.valueOf(defGroupStandard));
		}
		//未取到分组标准时使用各主数据的默认分组标准
		if (groupStandard == null || groupStandard.size() == 0) {
			if (entity.contains("supplier"))
				groupStandard.add(716529547008326656L);
			else if (entity.contains("customer"))
				groupStandard.add(712984405228187648L);
			else if (entity.contains("material"))
				groupStandard.add(730148448254487552L);
		}
		QFilter idFilter = new QFilter(PROP_ID, "in", groupStandard);
		QFilter[] filters = {idFilter};
		// In show-all mode the id condition is replaced by enable = "1", so every enabled standard
		// of the entity is offered.
		if (ISSHOWALLNOORG_TRUE.equals(isShowAllNoOrg)) {
			QFilter f2 = new QFilter(PROP_ENABLE, "=", "1");
			filters = new QFilter[]{f2};
		}
		// Loads from the standard entity, e.g. "bd_suppliergroupstandard"; each record becomes a
		// map with string "id" and "name" for setComboEdit.
		Map<Object, DynamicObject> bizMap = BusinessDataServiceHelper.loadFromCache(entity + ENTITY_GROUPSTANDARD,
				"id,number,name", filters);
		if (bizMap != null && !bizMap.isEmpty()) {
			List<Map<String, Object>> listStandard = new ArrayList<Map<String, Object>>(bizMap.size());
			for (Map.Entry<Object, DynamicObject> entry : bizMap.entrySet()) {
				DynamicObject dyStandard = entry.getValue();
				Map<String, Object> map = new HashMap<String, Object>(2);
				map.put("id", dyStandard.get("id").toString());
				map.put("name", dyStandard.get("name").toString());
				listStandard.add(map);
			}
			return listStandard;
		}
		return new ArrayList<Map<String, Object>>(0);
	}
	
	public void treeNodeClick(TreeNodeEvent e) {
		// Only nodes found under the current root are handled; the NO_GROUP node has no children
		// to query.
		String nodeId = e.getNodeId().toString();
		TreeNode rootNode = this.getTreeModel().getRoot();
		if (rootNode != null && rootNode.getTreeNode(nodeId, 20) != null) {
			if (NO_GROUP.equals(nodeId))
				return;
			treeListView.getTreeView().queryTreeNodeChildren(e.getParentNodeId().toString(), nodeId);
		}
	}
	
	@Override
	public void initialize() {
		// Applies the group-tree filters before the tree is first built.
		templateTreeInitialize();
	}
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The filter container key and the open button key must match the form layout, or the
		// listeners are not attached.
		FilterContainer fc= this.getControl("filtercontainerap");
		fc.addBeforeF7SelectListener(this);
		this.addClickListeners("btn_open");
	}

	public void templateTreeInitialize() {
    	// Sets up the tree's base filters. Toolbar buttons are hidden when the grouping property
    	// is a ParentBasedataProp. When the group entity has an enable field of type
    	// BillStatusProp, the tree shows only rows whose enable is "1" or null.
    	ITreeListView treeView = getTreeListView();
    	if(treeView != null) {
    		ITreeModel treeModel = treeView.getTreeModel();
    		if(treeModel instanceof TreeListModel) {

        		if((treeModel.getGroupProp() instanceof ParentBasedataProp)) {
        			hideToolBar();
          		}
        		TreeListModel treeListModel = (TreeListModel)treeModel;
        		List<QFilter> filters = new ArrayList<QFilter>();
        		BasedataEntityType entityType=treeListModel.getGroupProp().getEntityType();
        		IDataEntityProperty enableProp = entityType.findProperty(PROP_ENABLE);
        		if(enableProp instanceof BillStatusProp){	//有enable字段, 增加过滤条件
        			QFilter qFilter = new QFilter(PROP_ENABLE, "=", "1");
        			qFilter.or(QFilter.isNull(PROP_ENABLE));
        			filters.add(qFilter);
        			treeListModel.getTreeFilter().addAll(filters);
        		}
        		// A throwaway show parameter collects the core filters from the entity's basedata
        		// controllers, which are then appended to the tree filter.
        		ListShowParameter param = new ListShowParameter();
				BaseDataCustomControllerEvent event = new BaseDataCustomControllerEvent(this,param);
				List<IBasedataController> controllers = BasedataHelper.createPlugin(entityType.getBasedataControllersProp());
				for (IBasedataController controller : controllers) {
					controller.buildBaseDataCoreFilter(event);
				}
				param.getListFilterParameter().getQFilters().addAll(event.getQfilters());
				List<QFilter> ownFilters = param.getListFilterParameter().getQFilters();
    			filters.addAll(ownFilters);
    			treeListModel.getTreeFilter().addAll(filters);
    		}
    	}
 	}
	   
    private void hideToolBar() {
    	this.getView().setVisible(Boolean.FALSE, new String[]{ "btnnew", "btnedit", "btndel"});
    }

	public void initializeTree(EventObject e) {
		// Runs the parent's tree initialisation before initTree.
		super.initializeTree(e);
		this.initTree();
	}
	
	public void refreshNode(RefreshNodeEvent e) {
		// A null standard combo marks the first load; the combo is filled and a standard chosen
		// before any nodes are built.
		if(this.getModel().getValue(PROP_STANDARDLST) == null) {
			ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
			String entity = param.getBillFormId();
			// getComData also refreshes the "createOrgs" and "orgs" page-cache entries.
			List<Map<String, Object>> standardLists = getComData();
			setComboEdit(standardLists);
			
			//取上次使用的分组标准
			String groupStandard = "";
			// A caller may pass the last used standard in the custom param "groupStandard".
			if(param.getCustomParam("groupStandard") !=null && StringUtils.isNotBlank(param.getCustomParam("groupStandard").toString()))
				groupStandard = param.getCustomParam("groupStandard").toString();
			
			//获取分组标准初始值
			String defGroupStandard = "";
			if (entity.contains("supplier")) 
				defGroupStandard = GroupStandardUtils.getGroupstandardset(ENTITY_SUPPLIER, entity);
			else if (entity.contains("customer")) 
				defGroupStandard = GroupStandardUtils.getGroupstandardset(ENTITY_CUSTOMER, entity);
			else if (entity.contains("material"))
				defGroupStandard = GroupStandardUtils.getGroupstandardset(ENTITY_MATERIAL, entity);

			
			List<String> standardIds = new ArrayList<String>();
			if(standardLists != null && standardLists.size() > 0) {
				for(Map<String, Object> standardMap : standardLists) {
					standardIds.add(standardMap.get("id").toString());
				}
			}
				
			// If the configured default is not among the org's standards, the first offered
			// standard wins over both the caller's groupStandard and the default. A caller's
			// groupStandard that the org does not offer gives way to the default.
			if(standardIds.size() > 0 && !standardIds.contains(defGroupStandard)) {		//如果上次取到的标准不属于创建组织取到的一组标准, 则取第一条即可
				groupStandard = standardIds.get(0);
			} else if (standardIds.size() > 0 && !standardIds.contains(groupStandard)) {
				groupStandard = "";
			}
			
			// The chosen standard goes both to the combo and to the "standard" page-cache key; a
			// blank choice falls back to the default. Example: offered ids [A, B] with default D
			// not among them gives A; with D offered and a passed-in G not offered, G is cleared
			// and D is used.
			if(!StringUtils.isBlank(groupStandard)) {
				this.getModel().setValue(PROP_STANDARDLST, groupStandard);
				this.getPageCache().put(PROP_STANDARD, groupStandard);
			} else {
				this.getModel().setValue(PROP_STANDARDLST, defGroupStandard);
				this.getPageCache().put(PROP_STANDARD, defGroupStandard);
			}
			this.getView().updateView(PROP_STANDARDLST);
		}
		
		String nodeId = e.getNodeId().toString();
		// NO_GROUP never has children.
		if(NO_GROUP.equalsIgnoreCase(nodeId)){
			e.setChildNodes(new ArrayList<TreeNode>());
			return;
		}
		
		// When the page cache holds "true" under "isOpenAll", the whole subtree is loaded at once
		// and every node is marked open; otherwise only one level is loaded.
		String isOpenAll = this.getPageCache().get("isOpenAll");
		boolean flag = false;
		if(isOpenAll != null && Boolean.TRUE.toString().equals(isOpenAll))
			flag = true;
		
		String textFormat = "";
		ITreeListView treeView= this.getTreeListView();
		if(treeView != null){
			ITreeModel treeModel = treeView.getTreeModel();
			if(treeModel instanceof TreeListModel){
				TreeListModel treeListModel = (TreeListModel)treeModel;
				textFormat = treeListModel.getTextFormat();
			}
		}
		List<QFilter> qfs = null;
		ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
		// The tree filter parameter's QFilters are passed on as the base conditions of every
		// level.
		TreeFilterParameter tfp = param.getTreeFilterParameter();
		qfs = tfp.getQFilters();
		List<TreeNode> treeNodes = getTreeChildren(nodeId, flag, flag, textFormat, qfs);
		e.setChildNodes(treeNodes);
	}

	/**
	 * 构造树节点
	 * 
	 * @param nodeId      节点id
	 * @param isGetAllSub 是否递归查询所有层级
	 * @param isOpen      是否展开节点
	 * @param textFormat  节点文本格式
	 * @param qfs         树实体的基本过滤条件
	 * @return 树节点
	 */
	private List<TreeNode> getTreeChildren(String nodeId, boolean isGetAllSub, boolean isOpen, String textFormat, List<QFilter> qfs) {
		// Builds one level of nodes under nodeId, or the whole subtree when isGetAllSub is set, by
		// querying the group entity and then checking in SQL which of the returned ids have
		// children.
		String standard = (String)this.getModel().getValue(PROP_STANDARDLST);
		ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
		String entity = param.getBillFormId();
		//获取分组标准初始值
		String defStandard = "";
		if (entity.contains("supplier")) {
			entity = ENTITY_SUPPLIER;
			defStandard = "716529547008326656";
		}
		else if (entity.contains("customer")) {
			entity = ENTITY_CUSTOMER;
			defStandard = "712984405228187648";
		}
		else if (entity.contains("material")) {
			entity = ENTITY_MATERIAL;
			defStandard = "730148448254487552";
		}
		
			
		// A blank combo falls back to the fixed default of the matched entity.
		if(StringUtils.isBlank(standard)) {
			standard = defStandard;
		}
		
		Set<Long> useOrgs = getUseOrgs(param, entity+"group", standard);
			
		Set<Long> orgs = getorgAndParentOrg(entity, useOrgs);

		//查询分组列表
		QFilter qFilter = new QFilter(PROP_STANDARD, "=", Long.parseLong(standard));
		// The synthetic root stands for top-level groups, which are stored with parent 0.
		if(ROOTNODEID.equals(nodeId))
			nodeId = "0";
		QFilter qFilter2 = new QFilter( PROP_PARENT, "=", Long.valueOf(nodeId));
		QFilter qFilter3 = new QFilter(PROP_ENABLE, "=", "1");
		List<QFilter> qFilters = new ArrayList<QFilter>(4);
		qFilters = addQFilters(qFilters, qFilter, qFilter2, qFilter3);
		QFilter qFilter4 = new QFilter("createorg", "in", orgs);
		String isShowAllNoOrg = (String)param.getCustomParam(ISSHOWALLNOORG);
		if(orgs == null || orgs.size() <= 0) {      //没有可用组织时不按组织过滤
			isShowAllNoOrg = ISSHOWALLNOORG_TRUE;
		}
		
			
		if (!ISSHOWALLNOORG_TRUE.equals(isShowAllNoOrg))
			qFilters.add(qFilter4);
		
		//增加树实体的基本过滤条件
		if(qfs != null &&qfs.size() >0) {
			qFilters.addAll(qfs);
		}

			
		DynamicObjectCollection datas = QueryServiceHelper.query(entity + "group", "id,number,name,parent,longnumber",
		                qFilters.toArray(new QFilter[0]));
		// Sorted by number as strings, so "10" comes before "2".
		List<DynamicObject> groups = datas.stream().sorted((a,b) ->{
			return a.getString("number").compareTo(b.getString("number"));
		}).collect(Collectors.toList());

		//构造节点
		List<TreeNode> treeNodes = new ArrayList<TreeNode>(datas.size());
	    // Collects the returned ids so one grouped query can tell which of them are parents.
	    Set<Long> parentIds = new HashSet<Long>(datas.size());

		for (DynamicObject group : groups) {
			if (group == null)
				continue;
			parentIds.add(group.getLong("id"));
		}
		// Builds e.g. "select fparentid from t_bd_suppliergroup where fparentid in (...) and
		// fcreateorgid in (...) group by fparentid"; the where and and keywords are added only
		// when a condition precedes or follows.
		SqlBuilder sql = new SqlBuilder();
		sql.append(SQL_F + entity + "group", new Object[0]);
		boolean andFlag = false;
		boolean whereFlag = false;
		if (parentIds.size() > 0) {
			sql.append(" where ", new Object[0]);
			sql.appendIn("fparentid", new ArrayList(parentIds));
			whereFlag = true;
			andFlag = true;
		}
		if ((!ISSHOWALLNOORG_TRUE.equals(isShowAllNoOrg)) && orgs.size() > 0) {
			if (!whereFlag)
				sql.append(" where ", new Object[0]);
			if (andFlag)
				sql.append("and", new Object[0]).appendIn("fcreateorgid", new ArrayList(orgs));
			else
				sql.appendIn("fcreateorgid", new ArrayList(orgs));
		}
		sql.append(" group by fparentid", new Object[0]);
		// The result set is the set of ids that have at least one child row.
		Set<Long> parentids=(Set)DB.query(DBRoute.basedata, sql, rs -> {
			Set<Long> parentids1 = new HashSet<Long>(datas.size());
			while ((rs != null) && (rs.next())) {
				parentids1.add(rs.getLong("fparentid"));
			}
			return parentids1;
		});
		
		for (DynamicObject group : groups) {
			// Rows with id 0 do not become nodes.
			if (group.getLong("id") == 0)
		   		 continue;
			TreeNode treeNode = new TreeNode();
			treeNode.setId(group.getString("id"));
			Long parent = group.getLong(PROP_PARENT);
			// Top-level groups point at the synthetic root so they hang under it in the tree.
			treeNode.setParentid(parent == 0 ? ROOTNODEID : group.getString(PROP_PARENT));
			
			//文本格式设置
			treeNode = getLocaleStringName(group, textFormat, treeNode);
			treeNode.setLongNumber(group.getString(PROP_LONGNUMBER));
			// A parent gets either its recursively built children or an empty child list, leaving
			// the real children to a later refreshNode call.
			if (parentids.contains(group.getLong("id"))) {
				if (isGetAllSub) {
					treeNode.addChildren(getTreeChildren(group.getString("id"), isGetAllSub, isOpen, textFormat, qfs));
				} else {
                    treeNode.addChildren(new ArrayList<TreeNode>());
				}
			}
			//设置节点展开
			if (isOpen)
				treeNode.setIsOpened(isOpen);
			
			treeNodes.add(treeNode);
		}
		return treeNodes;
	}
	
	/**
	 * 懒加载时，展开树方法
	 */
	@Override
	public void expendTreeNode(TreeNodeEvent e) {
		TreeNode rootNode = this.getTreeModel().getRoot();
		String nodeId = (String) e.getNodeId();
		TreeNode temp = null;
		if(rootNode != null && !StringUtils.isBlank(nodeId)){
			temp = rootNode.getTreeNode(nodeId, 20);
		}
		//节点不在树中时不处理
		if(temp == null)
			return;
		
		// The tree model's refreshNode reloads the node; a null result leaves the event without an
		// expanded node.
		TreeNode node =   this.getTreeListView().getTreeModel().refreshNode(nodeId);
		if(node == null)
			return;
		node.setIsOpened(true);
		e.setExpandedNode(node);
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		
		List<QFilter> filters = e.getQFilters();
        for (Iterator<QFilter> it = filters.iterator(); it.hasNext();) {
        	QFilter filter = it.next();
            String property = filter.getProperty();
            if (StringUtils.isBlank(property))
            	continue;
            // Any filter whose text mentions useorg is removed, since the org condition is rebuilt
            // in genRefreshFilter from createorg.
            if (filter.toString().contains("useorg")) { // 组织过滤
            	it.remove();
            	continue;
            }
            if (ROOTNODEID.equals(filter.getProperty())) {
            	it.remove();
                continue;
            }
        }
               
        e.setMainOrgQFilter(null); 
        
        // The focused tree node decides the node condition.
        String nodeId = this.getTreeListView().getTreeView().getTreeState().getFocusNodeId();
        QFilter filter = genRefreshFilter(nodeId);
        ListShowParameter param = (ListShowParameter)this.getView().getFormShowParameter();
    	IPageCache pageCache = this.getView().getService(IPageCache.class);
    	String useOrgid =pageCache.get("createOrg");
    	
    	List<Long> orgids = new ArrayList<Long>(1);
    	// Without a cached create org, org 0 is passed to the permission lookup.
    	if (StringUtils.isEmpty(useOrgid))
    		orgids.add(0L);
    	else {
	    	orgids.add(Long.parseLong(useOrgid));
    	}
    	
    	PermissionService permissionService = (PermissionService) ServiceFactory.getService(PermissionService.class);
    	QFilter dataPermissionFilter = permissionService.getDataRuleWithoutDim(RequestContext.get().getCurrUserId(),this.getView().getFormShowParameter().getAppId(), param.getBillFormId(), "47150e89000000ac", orgids); // permItem
    	
        // When a data rule exists, the default data-permission filters are emptied and the rule
        // joins the main filters.
        if(dataPermissionFilter != null) {// 有数据规则时，以其替代默认的数据权限过滤
        	e.setDataPermQFilters(new ArrayList<QFilter>());
        	filters.add(dataPermissionFilter);
        }
            
        if(null != filter)
        	filters.add(filter);	
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		// A new standard is cached, the tree is rebuilt from a new root, and the root is clicked
		// so the list follows the new tree.
		if(PROP_STANDARDLST.equals(propertyName)) {
			TreeView treeView = this.getTreeListView().getTreeView();
			String groupStandard = this.getModel().getValue(PROP_STANDARDLST).toString();
			this.getPageCache().put(PROP_STANDARD, groupStandard);
			
			TreeNode root = getTreeModel().createRootNode();
			if (root == null) {
				treeListView.refreshTreeView();
			} else {
				treeListView.getTreeView().deleteAllNodes();
				treeView.addNode(root);
				treeView.treeNodeClick("", root.getId());
			}
			// Clears the tree search state, which would otherwise point at nodes of the old tree.
			clearPageCache();
		}else if ("iscontainnow".equals(propertyName)) {
        	// Changing the contain-now flag reruns the list so genRefreshFilter reads the new
        	// value.
        	BillList billList = (BillList) this.getControl("billlistap");
        	billList.refresh();
        } 
	}
	

	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// Opens the standards list in a new tab, e.g. billFormId "bd_suppliergroup" gives
		// "bd_suppliergroupstandard", passing the cached createOrg along.
		if (TBL_GROUPSTANDARD.equals(itemKey)) {
            ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            String billFormId = listShowParameter.getBillFormId();
            String createOrg = this.getPageCache().get("createOrg");
            ListShowParameter param = new ListShowParameter();
		    param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		    param.setFormId("bos_list"); // 以动态列表方式打开分组标准列表
		    param.setBillFormId(billFormId + "standard");
		    param.setCustomParam("createOrg", createOrg);
		    this.getView().showForm(param);
		 }
	}
	
	@SuppressWarnings({ "unused", "unchecked" })
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// Lookup pages get no org column.
		if (listShowParameter.isLookUp())
	        return;
		List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
		LocaleString orgPropertyName = new LocaleString(
	                ResManager.loadKDString("业务组织", "GroupStandardGroupListPlugin_0", "bd-master-formplugin", new Object[0]));
		String entityType = listShowParameter.getBillFormId();
		String entity = "";
		if(entityType.contains("supplier")) {
			entity = ENTITY_SUPPLIER;
		}
		else if(entityType.contains("customer")) {
			entity = ENTITY_CUSTOMER;
		}
		else if(entityType.contains("material")) {
			entity = ENTITY_MATERIAL;
		}
		// The org column is a mandatory enum of the orgs allowed by the group settings for the
		// app; it is put first in the common filter columns, and nothing is added when the list
		// already contains an equal column.
		CommonFilterColumn orgColumn = new CommonFilterColumn();
        orgColumn.setCaption(orgPropertyName);
        orgColumn.setFieldName("useorg");
        orgColumn.setMustInput(true);
        orgColumn.setEntityField(false);
        if(filterColumnList.contains(orgColumn))
        	return;
        
        List<ComboItem> combos = new ArrayList<ComboItem>();
        String appNumber = this.getView().getFormShowParameter().getAppId();
		DynamicObjectCollection col = GroupStandardUtils.getGroupOrgSet(entity,appNumber);
		String defaultOrg =getDefaultUseOrg(col);
 
		for(DynamicObject org : col) {
			if (org == null)
				continue; 
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(org.getString("name")));
			item.setValue(org.get("id") + "");
			combos.add(item);
		}
		orgColumn.setComboItems(combos);
		orgColumn.setType("enum");
		// A cached createOrg wins over the computed default.
		String createOrg = this.getPageCache().get("createOrg");
		if(StringUtils.isBlank(createOrg))
			orgColumn.setDefaultValue(defaultOrg);
		else 
			orgColumn.setDefaultValue(createOrg);
		filterColumnList.add(0,orgColumn);
        // Only the first call builds the filter values: the useorg column takes the org chosen
        // above, also cached as "createOrg" and "verifyOrg", other columns take their defaults,
        // and columns without a value are left out of "customfilter".
        if (filterValues == null) {
        	filterValues = new HashMap<String,List<Map<String,List<Object>>>>();
        	filterValues.put("fastfilter", new ArrayList<Map<String,List<Object>>>());
        	filterValues.put("customfilter", new ArrayList<Map<String,List<Object>>>());
    		for(FilterColumn filterColumn : filterColumnList) {
    			Map<String, List<Object>> customFiter = new HashMap<String, List<Object>>();
    			List<Object> fieldName = new ArrayList<Object>();
    			fieldName.add(filterColumn.getFieldName());
    			customFiter.put("FieldName", fieldName);
    			
    			if(USEORG_FILEDNAME.equals(filterColumn.getFieldName())){
    				List<Object> value = new ArrayList<Object>();
    				if (StringUtils.isBlank(createOrg)) {
    					value.add(defaultOrg);
			    		this.getPageCache().put("createOrg", defaultOrg);
			    		this.getPageCache().put("verifyOrg", defaultOrg);
    				}
    				else {
    					value.add(createOrg);
			    		this.getPageCache().put("createOrg", createOrg);
			    		this.getPageCache().put("verifyOrg", createOrg);			    		
    				}
    				customFiter.put("Value", value);
    			}
    			else if(filterColumn.getDefaultValues() != null && filterColumn.getDefaultValues().size() > 0) {
    				customFiter.put("Value", filterColumn.getDefaultValues());
    			}
    			
    			if(customFiter.get("Value") != null) {
    				filterValues.get("customfilter").add(customFiter);
    			}

    		}
    		customfilter = filterValues.get("customfilter");
    		String customfilterSer = SerializationUtils.toJsonString(customfilter);
    		// The serialised custom filter is kept in the page cache under "customfilter".
    		this.getPageCache().put("customfilter", customfilterSer);
        }
	}
	
	private String getDefaultUseOrg(DynamicObjectCollection col) {
		// Returns the login org when it is in the allowed set, else the first org, or null for an
		// empty set. Example: ids [100, 200] with login org 200 give "200"; with login org 300
		// they give "100".
		String defaultUseOrg=null;
		if(!col.isEmpty()) {
			defaultUseOrg=String.valueOf(col.get(0).get("id"));	
		}
		long longinOrg=RequestContext.get().getOrgId();
		for(DynamicObject obj : col) {
			if(longinOrg==obj.getLong("id"))
				defaultUseOrg=String.valueOf(longinOrg);
		}
		return defaultUseOrg;
	}
	
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		// Keeps the submitted values and re-caches the custom filter, then acts only on the first
		// value of the useorg entry.
		filterValues = args.getSearchClickEvent().getFilterValues();
		List<Map<String,List<Object>>> customFiterList = filterValues.get("customfilter");
		if(customFiterList == null) {
			return;
		}
		String customfilterSer = SerializationUtils.toJsonString(customFiterList);
		this.getPageCache().remove("customfilter");
		this.getPageCache().put("customfilter", customfilterSer);
		
		String orgId = null;
		for(Map<String, List<Object>> customFiter : customFiterList) {
			List<Object> fieldNames = customFiter.get("FieldName");
			if(fieldNames == null || fieldNames.size() == 0 || !USEORG_FILEDNAME.equals(fieldNames.get(0))) {
				continue;
			}
			
			List<Object> orgIds =customFiter.get("Value");
			if(orgIds == null || orgIds.size() == 0) {
				continue;
			}
			orgId = String.valueOf(orgIds.get(0));
			
			String createOrg = this.getPageCache().get("createOrg");
			// An unchanged org needs no reload.
			if(orgId.equals(createOrg)) {
				break;
			}
					
			// The new org must be cached before getComData, which reads "createOrg" from the page
			// cache.
			this.getPageCache().put("createOrg", orgId);
			List<Map<String, Object>> standardLists = getComData();
			setComboEdit(standardLists);
			ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
			String entity = param.getBillFormId();
			
			
			//获取分组标准初始值
			String groupStandard = "";
			String defGroupStandard = "";
			if (entity.contains("supplier")) 
				defGroupStandard = GroupStandardUtils.getGroupstandardset(ENTITY_SUPPLIER, entity);
			else if (entity.contains("customer")) 
				defGroupStandard = GroupStandardUtils.getGroupstandardset(ENTITY_CUSTOMER, entity);
			else if (entity.contains("material"))
				defGroupStandard = GroupStandardUtils.getGroupstandardset(ENTITY_MATERIAL, entity);
	
			
			List<String> standardIds = new ArrayList<String>(standardLists.size());
			if(standardLists != null && standardLists.size() > 0) {
				for(Map<String, Object> standardMap : standardLists) {
					standardIds.add(standardMap.get("id").toString());
				}
			}
			
			// When the new org offers no standard, the tree is reset and the combo is emptied,
			// which genRefreshFilter turns into a list that matches nothing.
			if(standardIds == null || standardIds.size() == 0) {
				TreeView treeView = this.getTreeListView().getTreeView();
				TreeNode root = getTreeModel().createRootNode();
				if (root == null) {
					treeListView.refreshTreeView();
				} else {
					treeListView.getTreeView().deleteAllNodes();
					treeView.addNode(root);
					this.getModel().setValue(PROP_STANDARDLST, "");
					treeView.treeNodeClick("", root.getId());
				}
				return;
			}
	
			// Unlike refreshNode, any earlier standard is ignored here: the default is kept if the
			// org offers it, otherwise the first offered standard is taken.
			if(!standardIds.contains(defGroupStandard)) {		//如果上次取到的标准不属于创建组织取到的一组标准, 则取第一条即可
				groupStandard = standardIds.get(0);
			}
			
			if(!StringUtils.isBlank(groupStandard)) {
				this.getModel().setValue(PROP_STANDARDLST, groupStandard);
				this.getPageCache().put(PROP_STANDARD, groupStandard);
			} else {
				this.getModel().setValue(PROP_STANDARDLST, defGroupStandard);
				this.getPageCache().put(PROP_STANDARD, defGroupStandard);
			}
			
			TreeView treeView = this.getTreeListView().getTreeView();
			TreeNode root = getTreeModel().createRootNode();
			if (root == null) {
				treeListView.refreshTreeView();
			} else {
				treeListView.getTreeView().deleteAllNodes();
				treeView.addNode(root);
				treeView.treeNodeClick("", root.getId());
			}
			clearPageCache();
			// Only one useorg entry is processed.
			break;
		}
		
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Maps the operation key to a permission item, checks it for the current user on the
		// cached org, and cancels the operation with a tip when the check returns 0.
		FormOperate operate = (FormOperate) args.getSource();
		ListShowParameter param = (ListShowParameter) getView().getFormShowParameter();
		if (param == null)
			return;
		String appNumber = this.getView().getFormShowParameter().getAppId();
		String createOrg = this.getPageCache().get("createOrg");
		String entity = param.getBillFormId();
		// No check is made without an app id or a cached createOrg.
		if (appNumber == null || createOrg == null)
			return;
		String permItem = "";
		String operateName = null;
		if ((OP_NEW.equalsIgnoreCase(operate.getOperateKey())) || (OP_COPY.equalsIgnoreCase(operate.getOperateKey())))
			permItem = "47156aff000000ac";
		else if (OP_DELETE.equalsIgnoreCase(operate.getOperateKey()))
			permItem = "4715e1f1000000ac";
		else if (OP_DISABLE.equalsIgnoreCase(operate.getOperateKey()))
			permItem = "47160c2b000000ac";
		else if (OP_ENABLE.equalsIgnoreCase(operate.getOperateKey()))
			permItem = "4730fc5d000000ac";
		else if ((OP_EXPORTLIST.equalsIgnoreCase(operate.getOperateKey())) || (OP_EXPORTLIST_EXPT.equalsIgnoreCase(operate.getOperateKey())) || (OP_EXPORTLISTBYSELECTFIELDS.equalsIgnoreCase(operate.getOperateKey()))) {
			operateName = ResManager.loadKDString("导出", "GroupStandardGroupListPlugin_1", "bd-master-formplugin",
					new Object[0]);
			permItem = "4730fc9f000004ae";
		} else if ((OP_IMPORTDATA.equalsIgnoreCase(operate.getOperateKey())) || (OP_IMPORTDETAILS.equalsIgnoreCase(operate.getOperateKey())) || (OP_IMPORTTEMPLATELIST.equalsIgnoreCase(operate.getOperateKey()))) {
			operateName = ResManager.loadKDString("导入", "GroupStandardGroupListPlugin_2", "bd-master-formplugin",
					new Object[0]);
			permItem = "4730fc9f000003ae";
		}

		// Operations other than those listed run without this check.
		if (StringUtils.isBlank(permItem))
			return;
		// Export and import use their own localised labels; other operations use the operation's
		// name in the message.
		if (StringUtils.isBlank(operateName))
			operateName = operate.getOperateName().toString();

		if (PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG",
				Long.parseLong(createOrg), appNumber, entity, permItem) == 0) {
			getView()
					.showTipNotification(
							String.format(ResManager.loadKDString("该用户在当前业务组织下没有%1$s权限。",
									"GroupStandardGroupListPlugin_4", "bd-master-formplugin", new Object[0]),
									operateName));
			args.setCancel(true);
		}
		// Delete, disable and enable carry the cached org to the operation as the "createOrg"
		// variable, even when the check above cancelled it.
		if ((OP_DELETE.equalsIgnoreCase(operate.getOperateKey())) || (OP_DISABLE.equalsIgnoreCase(operate.getOperateKey()))
				|| (OP_ENABLE.equalsIgnoreCase(operate.getOperateKey()))) {
			String useOrgId = this.getPageCache().get("createOrg");
			operate.getOption().setVariableValue("createOrg", useOrgId);
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs evt) {
		// Opening a record from the list link is allowed only with a cached org and the edit
		// permission for it; lookup pages use the default behaviour.
		ListShowParameter param = (ListShowParameter) getView().getFormShowParameter();
		if (param.isLookUp()) {
			super.billListHyperLinkClick(evt);
			return;
		}
		String appNumber = this.getView().getFormShowParameter().getAppId();
		String createOrg = this.getPageCache().get("createOrg");
		if (StringUtils.isBlank(createOrg)) {
			getView().showErrorNotification(
					ResManager.loadKDString("当前业务组织为空，不允许操作。", "GroupStandardGroupListPlugin_6", "bd-master-formplugin",
							new Object[0]));
			evt.setCancel(true);
			return;
		}
		String entity = param.getBillFormId();
		if (PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG",
				Long.parseLong(createOrg), appNumber, entity, "4715a0df000000ac") == 0) {
			getView().showTipNotification(
					ResManager.loadKDString("该用户在当前业务组织下没有修改权限。", "GroupStandardGroupListPlugin_7",
							"bd-master-formplugin", new Object[0]));
			evt.setCancel(true);
			return;
		}
		super.billListHyperLinkClick(evt);
	}
	
	@Override
	public void beforeF7Select(BeforeFilterF7SelectEvent event) {
		// Only org pickers are restricted.
		if (!"bos_org".equals(event.getRefEntityId())) {
			return;
		}
		String appNumber = this.getView().getFormShowParameter().getAppId();
		ListShowParameter param = (ListShowParameter) getView().getFormShowParameter();
		if (param == null)
			return;
		String entity = param.getBillFormId();
		
		String masterDataNumber = getMasterDataEntityNumber(entity);
		// The picker is limited to the orgs in the group settings of the master-data entity for
		// this app.
		DynamicObjectCollection orgCols = GroupStandardUtils.getGroupOrgSet(masterDataNumber,appNumber);
		
		List<Long> orgIds = new ArrayList<>();
		for (DynamicObject viewOrg : orgCols) {
			if(viewOrg.get("id") == null) {
				continue;
			}
			orgIds.add(Long.valueOf(viewOrg.get("id").toString()));	
		}
		
		List<QFilter> filterList = new ArrayList<>();
		QFilter idsFilter = new QFilter("id","in",orgIds);
		filterList.add(idsFilter);
		
		// When the entity has a control view, its tree type and number are passed to the picker as
		// "orgFuncId" and "orgViewSchemeNumber".
		DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(masterDataNumber);
		if(ctrlview != null) {
			event.addCustomParam("orgFuncId",ctrlview.getString("treetype"));
			event.addCustomParam("orgViewSchemeNumber",ctrlview.getString("number"));
		}
		
		event.getQfilters().addAll(filterList);
	}
	
	protected String getMasterDataEntityNumber(String entity)
	  {
	    if (entity.contains("bd_supplier"))
	      entity = "bd_supplier";
	    else if (entity.contains("bd_customer"))
	      entity = "bd_customer";
	    else if (entity.contains("bd_material"))
	      entity = "bd_material";
	    return entity;
	  }
	
	private void clearPageCache() {
		
	      String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
	      String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
	      String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
	      String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";
	      
	      this.getPageCache().remove(searchNodesCacheKey);
	      this.getPageCache().remove(matchNodesCacheKey);
	      this.getPageCache().remove(oldSearchTextCacheKey);
	      this.getPageCache().remove(searchIndexCacheKey);
	}
}
