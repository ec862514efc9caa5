/*
 * Tests the customer list and the customer group list, both tree lists whose tree shows the groups
 * of one classification standard. setUp clears the store, builds a root and a child organisation
 * with TestData.orgPath and a group tree with TestData.customerGroups: group 01 with lower group
 * 0101, and group 02. Tests place customers in groups with TestData.classify, open the lists, pick
 * an organisation or standard, click tree nodes and compare tree node texts and listed record ids.
 * The texts helper marks nodes that carry a child list so that expansion state can be asserted.
 */
package kd.bd.master.list;

import static kd.bd.master.TestData.classify;
import static kd.bd.master.TestData.group;
import static kd.bd.master.TestData.id;
import static kd.bd.master.TestData.ids;
import static kd.bd.master.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bd.master.TestData;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.DataStore;

/** The customer list and the customer group list with their group trees. */
public class GroupTreeListTest {
    /**
     * Id of the tree's top node, passed to find and click to reach the first level of groups.
     */
    private static final String ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private DynamicObject root;
    private DynamicObject child;
    private DynamicObject standard;
    private DynamicObject groupA;
    private DynamicObject groupA1;
    private DynamicObject groupB;

    @Before
    public void setUp() {
        DataStore.clear();
        // orgs[0] is the root organisation and orgs[1] its child.
        DynamicObject[] orgs = TestData.orgPath("bd_customer");
        root = orgs[0];
        child = orgs[1];
        // Array order is standard, group 01, group 0101 and group 02.
        DynamicObject[] groups = TestData.customerGroups(root, child);
        standard = groups[0];
        groupA = groups[1];
        groupA1 = groups[2];
        groupB = groups[3];
    }

    /**
     * Gives each node's text, with "+" added when its child list is not null; for example group 01
     * reads "group 01+" while leaf group 02 reads "group 02".
     */
    private static List<String> texts(List<TreeNode> nodes) {
        List<String> texts = new ArrayList<>();
        for (TreeNode node : nodes) {
            texts.add(node.getText() + (node.getChildren() == null ? "" : "+"));
        }
        return texts;
    }

    private TreeListView customerList(ListShowParameter parameter) {
        return (TreeListView) TestData.openList(parameter, "bd_customer");
    }

    /**
     * A group node lists its own records and those of its lower groups; the root lists all of
     * them.
     */
    @Test
    public void theCustomerTreeListsTheRecordsOfAGroupAndItsLowerGroups() {
        DynamicObject inA = save("bd_customer", "number", "C1", "createorg", root);
        DynamicObject inA1 = save("bd_customer", "number", "C2", "createorg", root);
        DynamicObject inB = save("bd_customer", "number", "C3", "createorg", root);
        // classify takes the record, the standard, the group and the organisation; C2 is
        // classified in the child organisation.
        classify(inA, standard.getPkValue(), groupA.getPkValue(), root.getPkValue());
        classify(inA1, standard.getPkValue(), groupA1.getPkValue(), child.getPkValue());
        classify(inB, standard.getPkValue(), groupB.getPkValue(), root.getPkValue());

        RequestContext.get().setOrgId(id(root));
        TreeListView list = customerList(new ListShowParameter());
        assertEquals(String.valueOf(id(root)), list.getPageCache().get("createOrg"));
        // Searching for the child organisation keeps the standard selected in the standard combo,
        // as its first item.
        list.search(TestData.customFilter("useorg.id", id(child)));
        ComboEdit combo = list.getControl("cmbstandardlst");
        assertEquals(String.valueOf(id(standard)), combo.getComboItems().get(0).getValue());
        assertEquals(String.valueOf(id(standard)), list.getModel().getValue("cmbstandardlst"));
        TreeView tree = list.getTreeView();
        assertEquals(Arrays.asList("group 01+", "group 02"), texts(tree.find(ROOT).getChildren()));

        // Clicking group 01 loads group 0101 beneath it and lists C1 and C2, since C2 sits in the
        // lower group.
        tree.click(String.valueOf(id(groupA)));
        assertEquals(Arrays.asList("group 0101"), texts(tree.find(String.valueOf(id(groupA))).getChildren()));
        assertEquals(Arrays.asList(inA.getPkValue(), inA1.getPkValue()), ids(list.getListData()));
        tree.click(String.valueOf(id(groupA1)));
        assertEquals(Arrays.asList(inA1.getPkValue()), ids(list.getListData()));
        // Clicking the root lists all three customers.
        tree.click(ROOT);
        assertEquals(3, list.getListData().size());
    }

    /**
     * A lookup list with iscontainlower off lists only the clicked group's own records.
     */
    @Test
    public void aLookupWithoutLowerGroupsListsOnlyTheGroupsOwnRecords() {
        DynamicObject inA = save("bd_customer", "number", "C1", "createorg", root);
        DynamicObject inA1 = save("bd_customer", "number", "C2", "createorg", root);
        classify(inA, standard.getPkValue(), groupA.getPkValue(), root.getPkValue());
        classify(inA1, standard.getPkValue(), groupA1.getPkValue(), child.getPkValue());
        ListShowParameter lookup = new ListShowParameter();
        // Opened as a lookup for the child organisation with the showAllListCustomer custom
        // parameter.
        lookup.setLookUp(true);
        lookup.setUseOrgId(id(child));
        lookup.setCustomParam("showAllListCustomer", "true");
        TreeListView list = customerList(lookup);

        list.getModel().setValue("iscontainlower", false);
        list.getTreeView().click(String.valueOf(id(groupA)));
        assertEquals(Arrays.asList(inA.getPkValue()), ids(list.getListData()));
        // After the flag is turned on, refresh queries again and the lower group's C2 is listed as
        // well.
        list.getModel().setValue("iscontainlower", true);
        list.refresh();
        assertEquals(Arrays.asList(inA.getPkValue(), inA1.getPkValue()), ids(list.getListData()));
    }

    @Test
    public void expandAllLoadsTheWholeTreeAndAnotherStandardRebuildsIt() {
        // A second standard with its own group 09, used to check that switching standards rebuilds
        // the tree.
        DynamicObject other = save("bd_customergroupstandard", "number", "S2", "name", "S2", "createorg", root, "enable", "1");
        group("bd_customer", "09", null, other, root);
        TreeListView list = customerList(new ListShowParameter());
        list.search(TestData.customFilter("useorg.id", id(child)));
        TreeView tree = list.getTreeView();
        // Before expanding, group 0101 is not loaded into the tree.
        assertNull(tree.find(String.valueOf(id(groupA1))));

        ((Button) list.getControl("btn_open")).click();
        // After btn_open, the lower group is loaded, group 01 is marked opened and no isOpenAll
        // key is left in the page cache.
        TreeNode below = tree.find(String.valueOf(id(groupA1)));
        assertNotNull(below);
        assertTrue(tree.find(String.valueOf(id(groupA))).getIsOpened());
        assertNull(list.getPageCache().get("isOpenAll"));

        // Choosing the other standard replaces the first level with that standard's group 09.
        list.getModel().setValue("cmbstandardlst", String.valueOf(id(other)));
        assertEquals(Arrays.asList("group 09"), texts(tree.find(ROOT).getChildren()));

        // A default group standard row for bd_customer makes a newly opened list preselect the
        // other standard.
        save("bd_defaultgroupstandard", "mastertype", "bd_customer", "formid", "bd_customer", "cusgroupstandardcode", other);
        assertEquals(String.valueOf(id(other)), customerList(new ListShowParameter()).getModel().getValue("cmbstandardlst"));
    }

    /**
     * The group list takes the login organisation and its standard and lists groups under the
     * clicked node.
     */
    @Test
    public void theGroupListShowsGroupsOfTheChosenNodeUnderTheOrganisationsStandard() {
        RequestContext.get().setOrgId(id(child));
        TreeListView list = (TreeListView) TestData.openList(new ListShowParameter(), "bd_customergroup");
        assertEquals(String.valueOf(id(child)), list.getPageCache().get("createOrg"));
        assertEquals(String.valueOf(id(standard)), list.getModel().getValue("cmbstandardlst"));
        // The btnnew item is hidden in this list.
        assertFalse(list.isVisible("btnnew"));
        assertEquals(Arrays.asList("group 01+", "group 02"), texts(list.getTreeView().find(ROOT).getChildren()));

        list.getTreeView().click(String.valueOf(id(groupA)));
        // Clicking group 01 lists group 01 and its lower group 0101.
        assertEquals(Arrays.asList(groupA.getPkValue(), groupA1.getPkValue()), ids(list.getListData()));
        ((Button) list.getControl("btn_open")).click();
        assertNotNull(list.getTreeView().find(String.valueOf(id(groupA1))));

        ((kd.bos.form.control.Toolbar) list.getControl("toolbarap")).clickItem("tblgroupstandard", null);
        // The group standard toolbar item opens the standard list with createOrg set to the child
        // organisation.
        ListShowParameter standards = (ListShowParameter) list.getShownForms().get(0);
        assertEquals("bd_customergroupstandard", standards.getBillFormId());
        assertEquals(String.valueOf(id(child)), standards.getCustomParam("createOrg"));
    }

    @Test
    public void theGroupTreeHidesDisabledGroups() {
        // The group is created and then saved again under the same id with enable "0", which
        // disables it.
        DynamicObject disabled = group("bd_customer", "03", null, standard, root);
        save("bd_customergroup", "id", disabled.getPkValue(), "number", "03", "name", "group 03", "parent", null,
                "standard", standard, "createorg", root, "enable", "0");
        RequestContext.get().setOrgId(id(child));
        TreeListView list = (TreeListView) TestData.openList(new ListShowParameter(), "bd_customergroup");
        List<ComboItem> items = ((ComboEdit) list.getControl("cmbstandardlst")).getComboItems();
        // The standard combo holds a single item, the one standard.
        assertEquals(1, items.size());
        // Disabled group 03 is missing from the first level; only groups 01 and 02 are shown.
        assertEquals(Arrays.asList("group 01+", "group 02"), texts(list.getTreeView().find(ROOT).getChildren()));
    }
}
