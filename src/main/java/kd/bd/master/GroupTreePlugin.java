/*
 * Lets the user pick a group from a tree of groups under one grouping standard and assign the
 * records passed in as dataIds to it. afterCreateNewData fills the standard combo, and
 * afterBindData builds the root and top-level groups through initTree. queryTreeNodeChildren then
 * loads deeper levels as nodes are expanded. A click on btnsave checks the focused node and calls
 * save, which writes the group detail rows, refilters and refreshes the parent list, logs the
 * change and closes the form. search steps through name matches kept in the page cache. All of
 * these read entity, createOrg and standard from the form's custom params, and the search
 * expansion reuses the rootNode field set by initTree.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.master.helper.GroupStandardHelper;
import kd.bd.master.helper.MasterDataHelper;
import kd.bd.master.list.GroupStandardListPlugin;
import kd.bd.master.list.GroupTempListPlugin;
import kd.bd.master.util.GroupStandardUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.BillList;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class GroupTreePlugin extends GroupTempListPlugin implements TreeNodeQueryListener, SearchEnterListener
{
  private static final Log log = LogFactory.getLog(GroupTreePlugin.class);

  private static final String GROUP_TREE = "grouptree";

  /**
   * Id of the synthetic "all" node that tops the tree; it is never a stored group, and
   * queryUserGroup turns it into parent 0 before querying.
   */
  private static final String ROOTNODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

  private static final String ENTITY_GROUP = "group";

  public static final String ENTITY_GROUPDETAIL = "groupdetail";

  public static final String PROP_STANDARD = "standard";

  public static final String PROP_ID = "id";

  public static final String PROP_GROUP = "group";

  public static final String PROP_CUSTOMER = "customer";

  public static final String PROP_SUPPLIER = "supplier";

  public static final String PROP_MATERIAL = "material";

  public static final String ENTITY_GROUPSTANDARD = "groupstandard";

  public static final String PROP_STANDARDLST = "cmbstandardlst";

  /**
   * Parent tree node id that save treats as "no group", filtering the parent list by standard
   * alone.
   */
  private static final String NO_GROUP = "1";

  public static final String PGCACHE_CREATEORG = "createOrg";

  public static final String PGCACHE_CREATEORGS = "createOrgs";

  public static final String PGCACHE_PARENTCREATEORG = "orgs";

  public static final String TEXTFORMAT_NAME = "{name}";

  public static final String TEXTFORMAT_CODE = "{code}";

  /**
   * Root of the tree that initTree built for this page. getTreeNode returns it for the root id, so
   * search expansion depends on initTree having run first.
   */
  public TreeNode rootNode;
  
  /**
   * Hooks the enter key of the "searchap" search box to search; the super call keeps the inherited
   * listeners.
   */
  public void registerListener(EventObject e)
  {
    super.registerListener(e);
    Search search = (Search)getView().getControl("searchap");
    search.addEnterListener(this);
  }

  /**
   * Registers this plugin for lazy child loading on the group tree and for clicks on the save
   * button.
   */
  public void initialize()
  {
    TreeView tree = (TreeView)getControl("grouptree");
    tree.addTreeNodeQueryListener(this);
    addClickListeners(new String[] { "btnsave" });
  }

  /**
   * Builds the tree once data is bound; propertyChanged rebuilds it the same way when the standard
   * changes.
   */
  public void afterBindData(EventObject e)
  {
    initTree();
  }

  /**
   * Fills and preselects the standard combo for a new form; queryUserGroup falls back to the
   * custom param standard while the combo is still blank.
   */
  public void afterCreateNewData(EventObject e)
  {
    initStandardlst();
  }

  /**
   * Options come from getComData as id/name maps; the custom param standard is then selected, so
   * it should be one of those ids.
   */
  private void initStandardlst()
  {
    Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
    List<Map<String, Object>> orgList = getComData(customParams);
    setComboEdit(orgList);

    String standard = (String)customParams.get("standard");
      getModel().setValue("cmbstandardlst", standard);
  }

  /**
   * Returns one map per standard, each holding only "id" and "name" as strings. The standards are
   * loaded from the entity name plus "groupstandard", e.g. "bd_customergroupstandard". It returns
   * an empty list when nothing loads.
   */
  private List<Map<String, Object>> getComData(Map<String, Object> customParams)
  {
    String createOrg = (String)customParams.get("createOrg");
    String entity = (String)customParams.get("entity");

    Set<Long> groupStandard = new HashSet<>();
    if (StringUtils.isBlank(createOrg)) {
      // without a create org only the default standard of the entity is offered
      if (entity.startsWith("bd_supplier")) {
        groupStandard.add(716529547008326656L);
      }
      else if (entity.startsWith("bd_customer")) {
        groupStandard.add(712984405228187648L);
      } else if (entity.startsWith("bd_material")) {
        groupStandard.add(730148448254487552L);
      }
    }
    else groupStandard = GroupStandardUtils.getGroupStandard(entity, Long.valueOf(createOrg), true, null);
    
    QFilter idFilter = new QFilter("id", "in", groupStandard);
    QFilter[] filters = { idFilter };
    Map<Object, DynamicObject> bizMap = BusinessDataServiceHelper.loadFromCache(entity + "groupstandard", "id,number,name", filters);

    if ((bizMap == null) || (bizMap.isEmpty())) {
      return new ArrayList(0);
    }

    List listStandard = new ArrayList(bizMap.size());
    for (Map.Entry entry : bizMap.entrySet()) {
      DynamicObject dyStandard = (DynamicObject)entry.getValue();
      Map map = new HashMap();
      map.put("id", dyStandard.get("id").toString());
      map.put("name", dyStandard.get("name").toString());
      listStandard.add(map);
    }
    return listStandard;
  }

  /**
   * The inherited handling runs first, then a change of the standard combo swaps the whole tree.
   */
  public void propertyChanged(PropertyChangedArgs e)
  {
    super.propertyChanged(e);
    String propertyName = e.getProperty().getName();

    if ("cmbstandardlst".equals(propertyName)) {
      TreeView tree = (TreeView)getView().getControl("grouptree");
      // Old nodes are removed first; otherwise groups of the previous standard would stay next to
      // the new root.
      tree.deleteAllNodes();
      initTree();
    }
  }

  public void click(EventObject evt)
  {
    Control c = (Control)evt.getSource();
    TreeView tree = (TreeView)getControl("grouptree");
    // The focus node comes from the tree's client state as a map with at least "id" and
    // "isParent".
    Map map = tree.getTreeState().getFocusNode();

    if ((map == null) || (map.isEmpty())) {
      getView().showTipNotification(ResManager.loadKDString(
        "请选择分组类", 
        "GroupTreePlugin_0", "bd-master-formplugin", new Object[0]));
      return;
    }

    // The root is not a stored group, and save parses nodeId with Long.valueOf, which would throw
    // on this id.
    if (ROOTNODE_ID.equals(map.get("id"))) {
      getView().showTipNotification(ResManager.loadKDString(
        "不能选择根节点", 
        "GroupTreePlugin_1", "bd-master-formplugin", new Object[0]));
      return;
    }

    // only leaf groups may be assigned when the last-level grouping option is on
    boolean isGroupLastNew = new MasterDataHelper().getGroupNew();
    if (isGroupLastNew) {
      // isParent is set for nodes that have children, so with the option on only leaves pass.
      boolean isParent = (Boolean) map.get("isParent");
      if (isParent) {
        getView().showTipNotification(ResManager.loadKDString(
          "当前分类不是末级分类，禁止操作。", 
          "GroupTreePlugin_4", "bd-master-formplugin", new Object[0]));
        return;
      }
    }
    // The key is lowercased before matching; only btnsave leads to save.
    switch (c.getKey().toLowerCase()) {
    case "btnsave":
      save((String)map.get("id"));
    }
  }
  
  /**
   * Loads the children of an expanded node. Expanding the root adds nothing because initTree
   * already placed its children. Each child costs one more queryUserGroup call to decide if it
   * gets an expand marker, so a node with 5 children runs 6 queries.
   */
  public void queryTreeNodeChildren(TreeNodeEvent event)
  {
    Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
    String entity = (String)customParams.get("entity");

    Set<Long> creatorgs = new HashSet<>(1);
    String createOrg = (String)customParams.get("createOrg");
    // createOrg must be a numeric string; Long.valueOf throws NumberFormatException when it is
    // missing or not a number.
    creatorgs.add(Long.valueOf(createOrg));
    // The returned org ids restrict the createorg column in every group query made from here.
    Set<Long> groupOrgs = GroupStandardUtils.getGroupOrgId(entity, creatorgs);

    String parentId = event.getNodeId().toString();

    if (!ROOTNODE_ID.equals(parentId))
    {
      List<Map<String, String>> childNodes = queryUserGroup(parentId, groupOrgs);
      List<TreeNode> nodes = new ArrayList<>(childNodes.size());
      for (Map<String, String> map : childNodes) {
        TreeNode groupNode = new TreeNode();

        String id = map.get("id");
        String name = map.get("name");

        groupNode.setParentid(parentId);
        groupNode.setId(id);
        groupNode.setText(name);

        // an empty child list marks the node as expandable
        List<Map<String, String>> newChildNodes = queryUserGroup(id, groupOrgs);
        if ((null != newChildNodes) && (newChildNodes.size() > 0)) {
          groupNode.addChildren(new ArrayList());
        }
        nodes.add(groupNode);
      }
      TreeView tv = (TreeView)event.getSource();
      tv.addNodes(nodes);
    }
  }

  /**
   * Creates the opened "all" root, attaches the top-level groups of the current standard, and adds
   * and focuses it. Deeper levels are left to queryTreeNodeChildren.
   */
  protected void initTree()
  {
    Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
    String entity = (String)customParams.get("entity");

    Set<Long> creatorgs = new HashSet<>(1);
    String createOrg = (String)customParams.get("createOrg");
    creatorgs.add(Long.valueOf(createOrg));
    Set<Long> groupOrgs = GroupStandardUtils.getGroupOrgId(entity, creatorgs);

    // Passing the root id makes queryUserGroup query groups whose parent is 0.
    List<Map<String, String>> initData = queryUserGroup(ROOTNODE_ID, groupOrgs);
    TreeView tree = (TreeView)getView().getControl("grouptree");
    rootNode = new TreeNode();
    rootNode.setParentid("");
    rootNode.setText(ResManager.loadKDString("全部", "GroupTreePlugin_2", "bd-master-formplugin", new Object[0]));
    rootNode.setId(ROOTNODE_ID);
    rootNode.setIsOpened(true);
    for (Map<String, String> map : initData) {
      TreeNode groupNode = new TreeNode();
      groupNode.setParentid(ROOTNODE_ID);
      groupNode.setId(map.get("id"));
      groupNode.setText(map.get("name"));

      List<Map<String, String>> newChildNodes = queryUserGroup(map.get("id"), groupOrgs);
      if ((null != newChildNodes) && (newChildNodes.size() > 0)) {
        // The same expand marker queryTreeNodeChildren uses, so top-level groups with children can
        // be opened lazily.
        groupNode.addChildren(new ArrayList());
      }
      rootNode.addChild(groupNode);
    }
    tree.addNode(rootNode);
    tree.focusNode(rootNode);
  }

  /**
   * Returns the enabled groups under parentId for the current standard and the given orgs. Each
   * group becomes a map of id, name and isLeaf. A second query finds any group in those orgs whose
   * parent is one of the returned ids, and that parent is marked isLeaf "false". Example: groups
   * 10 and 11 come back, and one group has parent 10, so 10 gets "false" and 11 gets "true".
   */
  private List<Map<String, String>> queryUserGroup(String parentId, Set<Long> groupOrgs) {
    // top-level groups are stored with parent id 0
    if (ROOTNODE_ID.equals(parentId)) {
      parentId = "0";
    }

    Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
    String entity = (String)customParams.get("entity");
    // The combo value wins; a blank combo falls back to the custom param. Either value must parse
    // as a long.
    Object standard = getModel().getValue("cmbstandardlst");
    if (StringUtils.isBlank(standard)) {
      standard = customParams.get("standard");
    }

    // parentId must parse as a long, which holds for stored group ids and for the mapped root.
    QFilter qfArr[] = { new QFilter("parent", "=", Long.parseLong(parentId)), 
      new QFilter("standard", "=", Long.valueOf(standard.toString())), 
      new QFilter("createorg", "in", groupOrgs), 
      new QFilter("enable", "in", "1") };
    Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(entity + "group", "id,name,number", qfArr);

    // Sorting compares number strings, so "10" sorts before "9".
    List<DynamicObject> groups = loadFromCache.values().stream()
      .sorted((a, b) -> a.getString("number").compareTo(b.getString("number")))
      .collect(Collectors.toList());

    List<Map<String, String>> list = new ArrayList<>(loadFromCache.size());
    Set<Long> ids = new HashSet<>(loadFromCache.size());
    for (DynamicObject group : groups) {
      ids.add(group.getLong("id"));
    }
    QFilter[] parentQfilter = { new QFilter("parent", "in", ids), new QFilter("createorg", "in", groupOrgs) };

    Map<Object, DynamicObject> parents = BusinessDataServiceHelper.loadFromCache(entity + "group", "parent",parentQfilter);

    Set<Long> parentIds = new HashSet<>(parents.size());
    for (DynamicObject group : parents.values()) {
      // Rows without a parent object are skipped, so only real parent ids end up in the set.
      if (group.getDynamicObject("parent") != null) {
        parentIds.add(Long.valueOf(group.getDynamicObject("parent").getLong("id")));
      }
    }

    for (DynamicObject group : groups) {
      Map<String, String> map = new HashMap<>();
      map.put("id", group.getString("id"));
      map.put("name", group.getString("name"));
      if (parentIds.contains(group.getLong("id"))) {
        map.put("isLeaf", "false");
      }
      else map.put("isLeaf", "true");
      list.add(map);
    }
    return list;
  }

  /**
   * Assigns every record in dataIds to the group nodeId under the combo's standard. Existing
   * detail rows are retargeted and missing ones are created, all in one save. The parent view's
   * list is then refiltered, the change is logged with the row count, and the parent is refreshed
   * before this form closes.
   */
  private void save(String nodeId)
  {
    Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
    String entity = (String)customParams.get("entity");
    String standard = (String)getModel().getValue("cmbstandardlst");
    // dataIds is required; the string copies are matched against and removed as existing detail
    // rows are found.
    List dataIds = (List)customParams.get("dataIds");
    List<String> dataStrIds = (List)dataIds.stream().map(id -> id.toString()).collect(Collectors.toList());
    QFilter[] qFilters = null;
    QFilter f2 = null;
    QFilter f1 = new QFilter("standard", "=", Long.parseLong(standard));
    String selectfield = "";
    String entityName = "";
    String groupStandardPK = "";

    // The entity picks the record column of the detail entity, its select fields, and the fixed
    // standard id compared below.
    if (entity.equals("bd_customer")) {
      f2 = new QFilter("customer", "in", dataIds);
      selectfield = "id,standard,group,customer,createorg";
      entityName = "customer";
      groupStandardPK = "712984405228187648";
    } else if (entity.equals("bd_supplier")) {
      f2 = new QFilter("supplier", "in", dataIds);
      selectfield = "id,standard,group,supplier,createorg";
      entityName = "supplier";
      groupStandardPK = "716529547008326656";
    } else if (entity.equals("bd_material")) {
      f2 = new QFilter("material", "in", dataIds);
      selectfield = "id,standard,group,material,createorg";
      entityName = "material";
      groupStandardPK = "730148448254487552";
    }

    // the default standard is also kept on the base data itself
    if (groupStandardPK.equals(standard)) {
      // Only the records in dataIds are loaded, and each gets nodeId as its group before a single
      // save.
      DynamicObject[] basedatas = BusinessDataServiceHelper.load(entity, "id,group", new QFilter[] { new QFilter("id", "in", dataIds) });
      for (DynamicObject entitydata : basedatas) {
        entitydata.set("group", nodeId);
      }
      SaveServiceHelper.save(basedatas);
    }

    Long groupId = Long.valueOf(nodeId);
    // The chosen group's create org is copied onto every detail row, new or updated.
    DynamicObject defGroup = BusinessDataServiceHelper.loadSingleFromCache(groupId, entity + "group",
      "createorg");

    Long defGroupOrgId = GroupStandardUtils.getDataByType(defGroup.get("createorg"));

    qFilters = new QFilter[] { f1, f2 };
    DynamicObject[] datas = BusinessDataServiceHelper.load(entity + "groupdetail", selectfield, qFilters);
    List<DynamicObject> standards = new ArrayList<>(datas.length);
    // count covers the existing detail rows that were updated and the rows created below. It is
    // the number written to the operation log.
    int count = 0;
    // Each existing detail row for this standard and these records is moved to the chosen group.
    // Its record id is then dropped from dataStrIds, so the next loop only creates missing rows.
    // Example: dataIds 1, 2 and 3 with rows for 1 and 3 give two updates, one new row and a count
    // of 3.
    for (DynamicObject data : datas) {
      data.set("group", groupId);
      data.set("createorg", defGroupOrgId);
      standards.add(data);
      String entityId = String.valueOf(GroupStandardUtils.getDataByType(data.get(entityName)));
      if (dataStrIds.contains(entityId)) {
        dataStrIds.remove(entityId);
      }
      count++;
    }

    // records without a detail row for this standard get a new one
    for (String dataId : dataStrIds)
    {
      DynamicObject entityGroupDetail = BusinessDataServiceHelper.newDynamicObject(entity + "groupdetail");
      entityGroupDetail.set("standard", standard);
      entityGroupDetail.set("group", nodeId);
      entityGroupDetail.set("createorg", defGroupOrgId);
      entityGroupDetail.set(entityName, Long.valueOf(dataId));
      standards.add(entityGroupDetail);
      count++;
    }
    // One save call writes both the updated and the newly created detail rows.
    SaveServiceHelper.save(standards.toArray(new DynamicObject[0]));

    // The parent view is expected to hold a "treeview" tree and a "billlistap" list; if either is
    // absent, the refiltering is skipped.
    TreeView tree = (TreeView)getView().getParentView().getControl("treeview");
    BillList billList = (BillList)getView().getParentView().getControl("billlistap");
    if ((tree != null) && (billList != null)) {
      // With no focus in the parent tree, the root is focused, and the id check below then skips
      // the filtering.
      if (tree.getTreeState().getFocusNode() == null) {
        tree.focusNode(new TreeNode("", ROOTNODE_ID, 
          ResManager.loadKDString("全部", "GroupTreePlugin_2", "bd-master-formplugin", new Object[0]), true));
      }
      Map map = tree.getTreeState().getFocusNode();
      String nodeID = (String)map.get("id");

      if (!ROOTNODE_ID.equals(nodeID)) {
        ORM ormOV = ORM.create();
        QFilter filter1 = new QFilter("standard", "=", Long.parseLong(standard));
        QFilter filter2 = null;
        // The parent's group "1" (NO_GROUP) filters by standard only. Any other group also
        // includes its subgroups, as returned by queryGroupsByGroupId.
        if ((NO_GROUP.equals(nodeID)) || (ROOTNODE_ID.equals(nodeID))) {
          qFilters = new QFilter[] { filter1 };
        } else {
          List groupIds = GroupStandardUtils.queryGroupsByGroupId(entity, standard, nodeID);
          filter2 = new QFilter("group", "in", groupIds);
          qFilters = new QFilter[] { filter1, filter2 };
        }
        Set customerSets = new HashSet();

        // Collects the record ids of every detail row in the parent's focused group and its
        // subgroups. The DataSet is closed in the finally block, and a close failure is attached
        // to any earlier error.
        DataSet ds = ormOV.queryDataSet(GroupStandardListPlugin.class.getName(), entity + "groupdetail", selectfield, qFilters);
        Throwable primaryError = null; try { Iterator iter = ds.iterator();
          while (iter.hasNext()) {
            Row row = (Row)iter.next();
            if (row.getString(entityName) != null) {
              customerSets.add(row.getString(entityName));
            }
          }
        }
        catch (Throwable error)
        {
          primaryError = error; throw error;
        } finally {
          if (ds != null) if (primaryError != null) try { ds.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else ds.close();
        }
        QFilter qfilter = null;
        // Because click never passes the root id, nodeId differs from ROOTNODE_ID here, so an
        // id-in filter over the collected records is built.
        if ((!groupStandardPK.equals(standard)) || (!ROOTNODE_ID.equals(nodeId))) {
          qfilter = new QFilter("id", "in", customerSets);
        }
        billList.getFilterParameter().getQFilters().add(qfilter);
        billList.clearSelection();
      }
    }
    // The log write runs inside a trace span that the finally block always closes, even when
    // saveOperLog throws.
    TraceSpan span = Tracer.create("GroupTreePlugin", "saveOperLog");
    Throwable spanError = null; try { saveOperLog(entity, count);
    } catch (Throwable error) { spanError = error; throw error; }
    finally {
      if (span != null) if (spanError != null) try { span.close(); } catch (Throwable closeError) { spanError.addSuppressed(closeError); } else span.close();
    }
    // The parent is refreshed and notified before sendFormAction pushes these view changes to it
    // and this form closes.
    getView().getParentView().invokeOperation("refresh");
    getView().getParentView().showSuccessNotification(ResManager.loadKDString(
      "操作成功", 
      "GroupTreePlugin_3", "bd-master-formplugin", new Object[0]));

    getView().sendFormAction(getView().getParentView());
    getView().close();
  }

  /**
   * Writes one operation log entry under the "basedata" app for the entity, with count in the
   * description. The current user id must parse as a long.
   */
  private void saveOperLog(String entityName, int count) {
    OpLogAppInfo appLogInfo = new OpLogAppInfo();
    appLogInfo.setBizObjID(entityName);
    appLogInfo.setBizAppID("basedata");
    appLogInfo.setUserID(Long.parseLong(RequestContext.get().getUserId()));
    appLogInfo.setOpTime(new Date());
    appLogInfo.setOpName("batchgroup");
    appLogInfo.setOpDescription(
      ResManager.loadKDString("操作成功，共修改了%s条数据。", 
      "BASEDATA-S-858681", "bd-master-formplugin", 
      new Object[] { Integer.valueOf(count) }));
    ILogService logSrv = (ILogService)ServiceFactory.getService(ILogService.class);
    logSrv.addLog(appLogInfo);
  }

  /**
   * Each enter steps to the next match. A new text, or no cached matches, runs getSearchGroup and
   * resets the index to 0. The same text reuses the cached list. Example with 3 matches: enters
   * focus matches 0, 1 and 2, the fourth shows the finished tip and resets the index, and the
   * fifth starts again at match 0.
   */
  public void search(SearchEnterEvent paramSearchEnterEvent)
  {
    String searchText = paramSearchEnterEvent.getText();
    if (StringUtils.isEmpty(searchText)) {
      return;
    }
    Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
    String entity = (String)customParams.get("entity");
    TreeView treeView = (TreeView)getControl("grouptree");
    IPageCache pageCache = getView().getService(IPageCache.class);
    // Keys are prefixed with the page id, so several open pages keep separate search state in the
    // shared page cache.
    String searchNodesCacheKey = getView().getPageId() + "_" + "searchNodes";

    String matchNodesCacheKey = getView().getPageId() + "_" + "matchNodes";

    String oldSearchTextCacheKey = getView().getPageId() + "_" + "oldSearchText";

    String searchIndexCacheKey = getView().getPageId() + "_" + "searchIndex";

    // The previous text is read before the new one is stored; that is what makes the comparison
    // below detect a changed text.
    String oldSearchText = pageCache.get(oldSearchTextCacheKey);
    pageCache.put(oldSearchTextCacheKey, searchText);

    String matchNodesCache = pageCache.get(matchNodesCacheKey);

    // a new search text restarts the search, otherwise the cached matches are stepped through
    List treeNodes;
    if (((oldSearchText != null) && (!oldSearchText.equals(searchText))) || (StringUtils.isBlank(matchNodesCache))) {
      treeNodes = getSearchGroup(searchText, entity);

      treeNodes = getSearchGroup(searchText, entity);

      pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
      pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
      pageCache.put(searchIndexCacheKey, String.valueOf(0));
    } else {
      // searchNodes is rewritten after every step, and matchNodes only serves as a fallback when
      // searchNodes is blank.
      String searchNodesCache = pageCache.get(searchNodesCacheKey);
      if (StringUtils.isBlank(searchNodesCache))
        treeNodes = (List)SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
      else {
        treeNodes = (List)SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
      }
    }
    // With no matches, the caches are reset to the fresh result and index 0 before the tip is
    // shown.
    if (treeNodes.isEmpty()) {
      treeNodes = getSearchGroup(searchText, entity);
      pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
      pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
      pageCache.put(searchIndexCacheKey, String.valueOf(0));
      getView().showTipNotification(ResManager.loadKDString(
        "已完成搜索,没有找到搜索项", "StandardTreeListPlugin_6", 
        "bos-form-core", new Object[0]));
    } else {
      if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
        int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
        // The index is advanced only after focusing, so it names the next match to show.
        if (indexCache < treeNodes.size()) {
          if (indexCache == treeNodes.size()) {
            indexCache = 0;
          }
          focusNode(treeView, rootNode, (TreeNode)treeNodes.get(indexCache), entity);
          indexCache++;
          pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
        } else {
          // Once the index reaches the list size, every match has been shown; storing 0 wraps to
          // the first match on the next enter.
          getView().showTipNotification(ResManager.loadKDString(
            "已完成搜索", "StandardTreeListPlugin_7", "bos-form-core", new Object[0]));

          pageCache.put(searchIndexCacheKey, String.valueOf(0));
        }
      } else {
        // Without a stored index, the first match is focused directly, without expanding its
        // ancestors.
        treeView.showNode(((TreeNode)treeNodes.get(0)).getParentid());
        treeView.focusNode((TreeNode)treeNodes.get(0));
        treeView.treeNodeClick(((TreeNode)treeNodes.get(0)).getParentid(), ((TreeNode)treeNodes.get(0)).getId());
        pageCache.put(searchIndexCacheKey, String.valueOf(0));
      }
      pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
    }
  }

  /**
   * Expands every ancestor first, so the node is loaded and visible before it is shown, focused
   * and clicked.
   */
  private void focusNode(TreeView treeView, TreeNode rootNode, TreeNode treeNode, String entity) {
    expandParents(treeView, rootNode, treeNode, entity);
    treeView.showNode(treeNode.getParentid());
    treeView.focusNode(treeNode);
    treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
  }

  /**
   * Recurses to the top before expanding, so ancestors open from the root down. Example: for C
   * under B under A under the root, the expand order is the root, then A, then B. The recursion
   * ends at the node whose parent id is blank, which is rootNode with "", or when getTreeNode
   * returns null.
   */
  private void expandParents(TreeView treeView, TreeNode rootNode, TreeNode node, String entity)
  {
    String parentid = node.getParentid();
    if (StringUtils.isNotBlank(parentid)) {
      TreeNode p = getTreeNode(parentid, entity);
      if (p != null) {
        expandParents(treeView, rootNode, p, entity);
        treeView.expand(parentid);
        treeView.updateNode(node);
      } else {
        treeView.updateNode(node);
      }
    } else
      treeView.updateNode(node);
  }

  /**
   * Rebuilds a group node, with its children, from storage. The root id returns this page's
   * rootNode; this relies on initTree having set it.
   */
  private TreeNode getTreeNode(String parentid, String entity)
  {
    // The group entity name comes from GroupStandardHelper rather than from the entity plus
    // "group" used by queryUserGroup.
    String groupNumber = GroupStandardHelper.getGroupNumber(entity);
    TreeNode treeNode = new TreeNode();
    if (ROOTNODE_ID.equals(parentid)) {
      return rootNode;
    }

    DynamicObject group = 
      BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(parentid), groupNumber, 
      "longnumber,parent,name,number");

    // The children come from getChildrenNodes, which filters them by the current standard and
    // orgs.
    List<TreeNode> nodes = getChildrenNodes(parentid, entity);
    treeNode.setId(parentid);
    // Groups without a parent object hang under the synthetic root, so the upward walk in
    // expandParents reaches rootNode.
    treeNode.setParentid(group.getDynamicObject("parent") != null ? group.getDynamicObject("parent").getString("id") : 
      ROOTNODE_ID);

    treeNode.setLongNumber(group.getString("longnumber"));
    // The node text is set by getLocaleStringName from the loaded name, and its result replaces
    // treeNode.
    treeNode = getLocaleStringName(group, "", treeNode);
    treeNode.addChildren(nodes);
    return treeNode;
  }

  /**
   * Builds the same child nodes, with expand markers, as queryTreeNodeChildren, but returns them
   * instead of adding them to the tree. It costs one query per child plus one.
   */
  private List<TreeNode> getChildrenNodes(String parentid, String entity) {
    Map<String,Object> customParams = getView().getFormShowParameter().getCustomParams();
    Set<Long> creatorgs = new HashSet<>(1);
    String createOrg = (String)customParams.get("createOrg");
    creatorgs.add(Long.valueOf(createOrg));
    Set<Long> groupOrgs = GroupStandardUtils.getGroupOrgId(entity, creatorgs);
    List<Map<String, String>> childNodes = queryUserGroup(parentid, groupOrgs);
    List<TreeNode> nodes = new ArrayList<>(childNodes.size());
    for (Map<String, String> map : childNodes) {
      TreeNode groupNode = new TreeNode();

      String id = map.get("id");
      String name = map.get("name");

      groupNode.setParentid(parentid);
      groupNode.setId(id);
      groupNode.setText(name);

      List<Map<String, String>> newChildNodes = queryUserGroup(id, groupOrgs);
      if ((null != newChildNodes) && (newChildNodes.size() > 0)) {
        groupNode.addChildren(new ArrayList());
      }
      nodes.add(groupNode);
    }
    return nodes;
  }

  /**
   * Finds the enabled groups of the combo's standard whose name contains searchText, ordered by
   * number. The createorg filter uses the org set from getorgAndParentOrg, built from the create
   * org. Each group becomes a flat TreeNode without children.
   */
  private List<TreeNode> getSearchGroup(String searchText, String entity)
  {
    // The combo value must parse as a long, or Long.valueOf throws.
    String value = (String)getModel().getValue("cmbstandardlst");
    FormShowParameter param = getView().getFormShowParameter();
    String groupNumber = GroupStandardHelper.getGroupNumber(entity);

    QFilter qFilter = new QFilter("standard", "=", Long.valueOf(value));
    QFilter qFilter2 = new QFilter("name", "like", "%" + searchText + "%");
    QFilter qFilter3 = new QFilter("enable", "=", "1");
    Map<String, Object> customParams = param.getCustomParams();
    String createOrg = (String)customParams.get("createOrg");

    Set<Long> useOrgs = new HashSet<>();
    useOrgs.add(Long.parseLong(createOrg));
    Set<Long> orgs = getorgAndParentOrg(entity, useOrgs);
    QFilter qFilter4 = new QFilter("createorg", "in", orgs);

    DynamicObjectCollection datas = QueryServiceHelper.query(groupNumber, "id,number,name,parent,longnumber,isleaf", 
      new QFilter[] { qFilter, qFilter2, qFilter3, qFilter4 }, "number");
    List<TreeNode> treeNodes = new ArrayList<>(datas.size());
    for (DynamicObject group : datas) {
      // Rows with id 0 are skipped and never become search matches.
      if (group.getLong("id") == 0L)
      {
        continue;
      }
      TreeNode treeNode = new TreeNode();
      treeNode.setId(group.getString("id"));
      Long parent = group.getLong("parent");

      // A parent of 0 maps to the root id, so expandParents climbs to rootNode instead of looking
      // up group 0.
      treeNode.setParentid(parent == 0L ? ROOTNODE_ID : group.getString("parent"));

      treeNode.setLongNumber(group.getString("longnumber"));
      treeNode = getLocaleStringName(group, "", treeNode);
      treeNodes.add(treeNode);
    }
    return treeNodes;
  }
}
