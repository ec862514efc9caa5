/*
 * Drives the bd_grouptree picker, opened from the customer list, that puts selected customers into
 * a group under a chosen standard. setUp builds an organisation path, a customer standard with
 * groups A, A1 and B from TestData.customerGroups, two customers, and a customer list searched by
 * the child use organisation, which acts as the picker's parent view. openPicker passes the
 * entity, both customer ids, child as create organisation and a standard id. pick expands the
 * group's parent node, clicks the group and presses save. The tests read back detail rows or the
 * customer's group field, the refusal tips and the search stepping.
 */
package kd.bd.master;

import static kd.bd.master.TestData.group;
import static kd.bd.master.TestData.id;
import static kd.bd.master.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** The group picker dialog bd_grouptree, opened from the customer list. */
public class GroupTreePluginTest {
    /**
     * Node id of the picker tree's root, used to count the nodes directly under it.
     */
    private static final String ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private DynamicObject root;
    private DynamicObject child;
    private DynamicObject standard;
    private DynamicObject groupA;
    private DynamicObject groupA1;
    private DynamicObject groupB;
    private DynamicObject first;
    private DynamicObject second;
    /**
     * The list the picker is shown from; after a save the tests read its list filter and
     * notifications.
     */
    private TreeListView parent;

    @Before
    public void setUp() {
        DataStore.clear();
        DynamicObject[] orgs = TestData.orgPath("bd_customer");
        root = orgs[0];
        child = orgs[1];
        DynamicObject[] groups = TestData.customerGroups(root, child);
        standard = groups[0];
        groupA = groups[1];
        groupA1 = groups[2];
        groupB = groups[3];
        first = save("bd_customer", "number", "C1", "createorg", root);
        second = save("bd_customer", "number", "C2", "createorg", root);
        // The list is searched by the child use organisation before any picker opens from it.
        parent = (TreeListView) TestData.openList(new ListShowParameter(), "bd_customer");
        parent.search(TestData.customFilter("useorg.id", id(child)));
    }

    private FormView openPicker(Object standardId) {
        FormShowParameter picker = new FormShowParameter();
        picker.setFormId("bd_grouptree");
        picker.setCustomParam("entity", "bd_customer");
        // The customers to assign, passed as a set of primary keys.
        picker.setCustomParam("dataIds", new HashSet<>(Arrays.asList(first.getPkValue(), second.getPkValue())));
        picker.setCustomParam("createOrg", String.valueOf(id(child)));
        picker.setCustomParam("standard", String.valueOf(standardId));
        parent.showForm(picker);
        // showForm registers the picker page, so it can be found again by the page id carried in
        // the parameter.
        return FormView.find(picker.getPageId());
    }

    private static void pick(FormView picker, DynamicObject group) {
        TreeView tree = picker.getControl("grouptree");
        // The node holding the group is expanded before the click: the parent's node for a child
        // group, the group's own node for a top-level one.
        tree.expandByUser(String.valueOf(id(group.getDynamicObject("parent") == null ? group : group.getDynamicObject("parent"))));
        tree.click(String.valueOf(id(group)));
        ((Button) picker.getControl("btnsave")).click();
    }

    @Test
    public void assigningUnderAStandardUpdatesAndCreatesGroupDetailRows() {
        // first already has a detail row in B under this standard, so assigning it must move that
        // row rather than add one. C3 also sits in B but is not among the assigned ids.
        DynamicObject stale = save("bd_customergroupdetail", "standard", standard, "group", groupB, "customer", first, "createorg", root);
        DynamicObject other = save("bd_customer", "number", "C3");
        save("bd_customergroupdetail", "standard", standard, "group", groupB, "customer", other, "createorg", root);
        // Selecting B in the list's tree first, so after the move the list's filter can be
        // narrowed to what remains in B.
        parent.getTreeView().click(String.valueOf(id(groupB)));
        FormView picker = openPicker(id(standard));
        TreeView tree = picker.getControl("grouptree");
        // Two nodes directly under the root for this standard, and the standard combo is preset
        // from the standard parameter.
        assertEquals(2, tree.find(ROOT).getChildren().size());
        assertEquals(String.valueOf(id(standard)), picker.getModel().getValue("cmbstandardlst"));

        pick(picker, groupA1);
        List<DynamicObject> details = DataStore.find("bd_customergroupdetail", new QFilter[] {new QFilter("group", "=", id(groupA1))}, null);
        // Two rows are now in A1: first's moved row and a new one for second.
        assertEquals(2, details.size());
        DynamicObject moved = DataStore.load("bd_customergroupdetail", stale.getPkValue());
        assertEquals(id(groupA1), moved.getLong("group"));
        // The moved row takes the picker's create organisation, child, in place of root.
        assertEquals(id(child), moved.getLong("createorg"));
        QFilter narrowed = ((BillList) parent.getControl("billlistap")).getFilterParameter().getQFilters().get(0);
        // The list filter now holds only C3's id as a string, the one customer left in B.
        assertEquals(Collections.singleton(String.valueOf(id(other))), narrowed.getValue());
        assertTrue(parent.getNotifications().contains("success: 操作成功"));
        assertTrue(picker.isClosed());
        // The operation log counts both modified customers.
        assertEquals("操作成功，共修改了2条数据。", DataStore.loadAll("bos_operationlog").get(0).getString("opdescription"));
        // With root as the context organisation, a freshly opened list searched by child shows
        // both customers under A1, so the result does not depend on the parent view's state.
        RequestContext.get().setOrgId(id(root));
        TreeListView list = (TreeListView) TestData.openList(new ListShowParameter(), "bd_customer");
        list.search(TestData.customFilter("useorg.id", id(child)));
        list.getTreeView().click(String.valueOf(id(groupA1)));
        assertEquals(Arrays.asList(first.getPkValue(), second.getPkValue()), TestData.ids(list.getListData()));
    }

    @Test
    public void assigningUnderTheDefaultStandardSetsTheRecordsGroup() {
        // Saving this standard under this fixed id makes the picker write the customer's own group
        // field instead of detail rows, as the asserts below show.
        DynamicObject defaultStandard = save("bd_customergroupstandard", "id", 712984405228187648L, "number", "D", "name", "D",
                "createorg", root, "enable", "1");
        DynamicObject target = group("bd_customer", "09", null, defaultStandard, root);
        pick(openPicker(defaultStandard.getPkValue()), target);

        assertEquals(id(target), DataStore.load("bd_customer", first.getPkValue()).getLong("group"));
        assertEquals(id(target), DataStore.load("bd_customer", second.getPkValue()).getLong("group"));
    }

    @Test
    public void theRootAndUnderTheLeafOnlyOptionAParentGroupAreRefused() {
        // Saving before any group is clicked is refused with the root-node tip.
        FormView picker = openPicker(id(standard));
        ((Button) picker.getControl("btnsave")).click();
        assertEquals(Arrays.asList("tip: 不能选择根节点"), picker.getNotifications());

        // Turning on the bd app parameter groupnew makes picking A refused with the not-last-level
        // tip, and no detail row gets written.
        save("bos_appparameter", "app", "bd", "groupnew", true);
        pick(picker, groupA);
        assertEquals("tip: 当前分类不是末级分类，禁止操作。", picker.getNotifications().get(1));
        assertTrue(DataStore.loadAll("bd_customergroupdetail").isEmpty());
    }

    @Test
    public void eachEnterStepsToTheNextMatchingGroup() {
        // A second standard with its own group 09 is saved and a picker opened on it, while the
        // searches below run on the first picker's controls over the first standard's groups.
        FormView picker = openPicker(id(standard));
        DynamicObject other = save("bd_customergroupstandard", "number", "S2", "name", "S2", "createorg", root, "enable", "1");
        group("bd_customer", "09", null, other, root);
        openPicker(id(other));
        Search search = picker.getControl("searchap");
        TreeView tree = picker.getControl("grouptree");

        // Repeating the same text steps focus through the matches in tree order, A, then A1, then
        // B. B is already in the tree after the first match.
        search.enter("group 0");
        assertEquals(String.valueOf(id(groupA)), tree.getTreeState().getFocusNodeId());
        assertNotNull(tree.find(String.valueOf(id(groupB))));
        search.enter("group 0");
        assertEquals(String.valueOf(id(groupA1)), tree.getTreeState().getFocusNodeId());
        assertNotNull(tree.find(String.valueOf(id(groupA1))));
        search.enter("group 0");
        assertEquals(String.valueOf(id(groupB)), tree.getTreeState().getFocusNodeId());
        // One enter past the last match reports that the search is finished, and the next enter
        // starts over at A.
        search.enter("group 0");
        assertEquals(Arrays.asList("tip: 已完成搜索"), picker.getNotifications());
        search.enter("group 0");
        assertEquals(String.valueOf(id(groupA)), tree.getTreeState().getFocusNodeId());

        // Text that matches no group gives the not-found tip as the second notification.
        search.enter("none");
        assertEquals("tip: 已完成搜索,没有找到搜索项", picker.getNotifications().get(1));
    }
}
