/*
 * Base for tree-list plugins over groups. It fills the group-standard combo from rows of id and
 * name, builds an empty root, and works out the list's organisations, either a lookup's use
 * organisation or the cached createOrg. It also finds those organisations' group organisations,
 * caches them in the page cache under "orgs" and formats node text. On a btn_open click it
 * rebuilds the tree from a fresh root and clicks the node that had focus again. The page-cache
 * keys createOrg, orgs and isOpenAll are the state it shares with subclasses.
 */
package kd.bd.master.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bd.master.util.GroupStandardUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 分组树列表插件基类：分组标准下拉、分组树根节点、业务组织范围与树节点文本
 */
public class GroupTempListPlugin extends StandardTreeListPlugin {

    /**
     * The switch in click lowercases the key before matching, so this constant has to stay
     * lowercase for its case to be reached.
     */
    public static final String OP_OPEN = "btn_open";

    /**
     * The organisations the list works under: a lookup's use organisation, else the list's
     * cached organisation.
     */
    protected Set<Long> getUseOrgs(ListShowParameter param, String entity, String standardId) {
        // When the list is not a lookup with a use organisation and createOrg is blank, the result
        // is an empty set.
        return GroupStandardUtils.getCreateOrgs(param, entity, standardId, getPageCache().get("createOrg"));
    }

    /**
     * A fresh root without children; refreshNode fills its children.
     */
    protected void initTree() {
        TreeNode root = getTreeModel().createRootNode();
        root.setChildren(new ArrayList<>());
        getTreeModel().setRoot(root);
        // Making the root the current node means the list starts at the top of the tree.
        getTreeModel().setCurrentNodeId(root.getId());
    }

    /**
     * Adds to the caller's own list and returns that same list, so calls can be chained.
     */
    protected List<QFilter> addQFilters(List<QFilter> qFilters, QFilter... filters) {
        for (QFilter filter : filters) {
            qFilters.add(filter);
        }
        return qFilters;
    }

    private void setComboValue(ComboEdit comboEdit, Map<String, LocaleString> value) {
        // The items follow the iteration order of the map that setComboItems builds, a HashMap,
        // not the order of the source rows.
        List comboItems = new ArrayList(value.size());
        for (Map.Entry entry : value.entrySet()) {
            ComboItem item = new ComboItem();
            item.setValue((String)entry.getKey());
            item.setCaption((LocaleString)entry.getValue());
            comboItems.add(item);
        }

        comboEdit.setComboItems(comboItems);
    }

    protected void setComboEdit(List<Map<String, Object>> orgDataList) {
        ComboEdit combo = (ComboEdit)getView().getControl("cmbstandardlst");
        setComboValue(combo, setComboItems(orgDataList));
    }

    /**
     * Each row's id and name must be Strings. A repeated id keeps the last row's name, and a null
     * list gives an empty combo.
     */
    private Map<String, LocaleString> setComboItems(List<Map<String, Object>> orgModelList) {
        Map comboItems = new HashMap();
        if (orgModelList != null) {
            for (Map map : orgModelList) {
                String id = (String)map.get("id");
                String fName = (String)map.get("name");
                comboItems.put(id, new LocaleString(fName));
            }
        }
        return comboItems;
    }

    protected Set<Long> getorgAndParentOrg(String entity, Set<Long> useOrgs)
    {
        Set orgs = null;
        // Once "orgs" is cached, it is returned as is and useOrgs is not read again for this page.
        String orgsStr = getPageCache().get("orgs");
        if (StringUtils.isNotBlank(orgsStr)) {
            orgs = SerializationUtils.fromJsonString(orgsStr, Set.class);
        }
        if (orgs == null) {
            orgs = GroupStandardUtils.getGroupOrgId(entity, useOrgs);
            getPageCache().put("orgs", SerializationUtils.toJsonString(orgs));
        }
        return orgs;
    }

    /**
     * Sets the node text from textFormat by filling {name} and {code}. Example: "{code} {name}" with
     * number "01" and name "Fruit" gives "01 Fruit". An empty format leaves the text blank, so the
     * plain name is used; GroupTreePlugin always passes "".
     */
    protected TreeNode getLocaleStringName(DynamicObject group, String textFormat, TreeNode treeNode)
    {
        String name = group.getString("name");
        String number = group.getString("number");
        if (StringUtils.isBlank(name)) {
            name = group.getString("name");
        }
        String text = textFormat;
        if (StringUtils.isNotBlank(textFormat)) {
            if ((textFormat.contains("{name}")) && (StringUtils.isNotBlank(name))) {
                text = org.apache.commons.lang.StringUtils.replace(text, "{name}", name);
            }
            if ((textFormat.contains("{code}")) && (StringUtils.isNotBlank(number))) {
                text = org.apache.commons.lang.StringUtils.replace(text, "{code}", number);
            }
        }

        // A placeholder whose value is blank stays as literal text. For example, "{code} {name}"
        // with a blank number and name "Fruit" gives "{code} Fruit". The plain name is used only
        // when the result itself is blank.
        if (StringUtils.isBlank(text))
            treeNode.setText(name);
        else {
            treeNode.setText(text);
        }
        return treeNode;
    }

    @Override
    public void click(EventObject event) {
        // The base handling runs first, and a click with no source control is ignored.
        super.click(event);
        Control ctr = (Control) event.getSource();
        if (ctr == null) {
            return;
        }
        String itemkey = ctr.getKey();
        if (!OP_OPEN.equals(itemkey)) {
            return;
        }
        switch (itemkey.toLowerCase(Locale.ENGLISH)) {
            case OP_OPEN:
                TreeView treeView = getTreeListView().getTreeView();
                //取得标签所在分组的节点Id
                String oldFocusNodeId = treeView.getTreeState().getFocusNodeId();
                // 重新获取数据替换树缓存模型
                TreeNode root = getTreeModel().createRootNode();
                // Without a new root, the tree view is only refreshed.
                if (root == null) {
                    treeListView.refreshTreeView();
                } else {
                    // isOpenAll stays in the page cache only while nodes are re-added and the old
                    // focus is clicked again. It is removed afterwards, so later clicks do not see
                    // it.
                    getPageCache().put("isOpenAll", Boolean.TRUE.toString());
                    treeListView.getTreeView().deleteAllNodes();
                    treeView.addNode(root);
                    // Loads the children of the fresh root after all old nodes are deleted.
                    treeListView.getTreeView().queryTreeNodeChildren(root.getParentid(), root.getId());
                    //恢复之前focus节点高亮显示
                    if (oldFocusNodeId != null && !"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(oldFocusNodeId)) {
                        // The earlier focus is restored by clicking it again. This is skipped when
                        // there was no focus or the focus was the fixed id compared above.
                        getPageCache().put("isOpenAll", Boolean.TRUE.toString());
                        treeView.treeNodeClick("", oldFocusNodeId);
                    }
                    getPageCache().remove("isOpenAll");
                }
                break;
            default:
                break;
        }

    }
}
