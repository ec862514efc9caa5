/*
 * Tests the unit-code tree list, whose left tree holds unit codes and whose right grid holds the
 * customers and suppliers linked to the focused code. setUp builds an organisation view in which C
 * sits under R and O stands apart, makes user 7 at C the current user and grants list rights at R
 * and C. It saves codes U1 under R, U2 under C and U3 under O, and links customer C1 and supplier
 * S1 to U2 by direct SQL inserts. The tests then use tree clicks, toolbar buttons, pickers and
 * confirmations, and check notifications in order, the tree's children and the grid rows.
 */
package kd.bd.master.list;

import static kd.bd.master.TestData.id;
import static kd.bd.master.TestData.ids;
import static kd.bd.master.TestData.lastShown;
import static kd.bd.master.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bd.master.TestData;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Toolbar;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.DataStore;

/** The unit-code tree list: unit codes on the left, their linked customers and suppliers on the right. */
public class UnitCodeTreeListTest {
    /**
     * The id of the tree's root node, under which find() expects the unit codes as children.
     */
    private static final String ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private DynamicObject root;
    private DynamicObject child;
    private DynamicObject ofRoot;
    private DynamicObject ofChild;
    private DynamicObject partner;
    /**
     * Captured when the test object is built, so tearDown can restore the JVM default that setUp
     * overrides.
     */
    private final Locale serverLocale = Locale.getDefault();

    @Before
    public void setUp() {
        DataStore.clear();
        Locale.setDefault(Locale.US); // the server's language, which is not the user's
        // The view schema; the control-strategy row below ties bd_customer to it.
        DynamicObject view = save("bos_org_viewschema", "number", "16");
        root = save("bos_org", "number", "R", "name", "root");
        child = save("bos_org", "number", "C", "name", "child");
        DynamicObject other = save("bos_org", "number", "O", "name", "other");
        save("bos_org_structure", "org", root, "view", view, "longnumber", "R");
        // The long number "R!C" puts C under R in the view; O, with "O", is outside that path.
        save("bos_org_structure", "org", child, "view", view, "longnumber", "R!C");
        save("bos_org_structure", "org", other, "view", view, "longnumber", "O");
        save("bd_ctrlstrategy", "entity", "bd_customer", "ctrlview", view);
        RequestContext.get().setUserId("7");
        // C is the current organisation, so new codes and the list's default organisation are C.
        RequestContext.get().setOrgId(id(child));
        // Read rights at R and C only; U3, under O, therefore stays out of the tree.
        grant(root, "47156aff000000ac");
        grant(child, "47156aff000000ac");
        ofRoot = save("bd_bizpartnerunitcode", "number", "U1", "name", "U1", "createorg", root);
        ofChild = save("bd_bizpartnerunitcode", "number", "U2", "name", "U2", "createorg", child);
        save("bd_bizpartnerunitcode", "number", "U3", "name", "U3", "createorg", other);
        partner = save("bd_bizpartner", "number", "P", "name", "partner");
        // Links are written after U2 and the partner exist, because link reads both fields and
        // root.
        link(1L, "bd_customer", 11L, "C1", "customer one");
        link(2L, "bd_supplier", 12L, "S1", "supplier one");
    }

    @After
    public void tearDown() {
        Locale.setDefault(serverLocale);
    }

    /**
     * Adds a perm_userperm row for user 7 on the unit-code entity at the given organisation.
     */
    private static void grant(DynamicObject org, String permItem) {
        save("perm_userperm", "user", 7L, "org", org.getPkValue(), "entity", "bd_bizpartnerunitcode", "permitem", permItem);
    }

    /**
     * Writes a customer or supplier straight into its table under R with the partner, writes its
     * name under the request's language, and registers it as link entryId of U2 with the entity as
     * source.
     */
    private void link(long entryId, String entity, long dataId, String number, String name) {
        DB.execute(DBRoute.basedata, "INSERT INTO t_" + entity + " (fid, fnumber, fcreateorgid, fbizpartnerid) VALUES (?, ?, ?, ?)",
                new Object[] {dataId, number, root.getPkValue(), partner.getPkValue()});
        DB.execute(DBRoute.basedata, "INSERT INTO t_" + entity + "_l (fid, flocaleid, fname) VALUES (?, ?, ?)",
                new Object[] {dataId, RequestContext.get().getLang().toString(), name});
        DB.execute(DBRoute.basedata, "INSERT INTO T_BD_BPUnitCodeReg (fentryid, fid, fdataid, fsource) VALUES (?, ?, ?, ?)",
                new Object[] {entryId, ofChild.getPkValue(), dataId, entity});
    }

    /**
     * The cast relies on openList returning a TreeListView for this form.
     */
    private static TreeListView open() {
        return (TreeListView) TestData.openList(new ListShowParameter(), "bd_unitcodetreelist");
    }

    private static List<String> texts(List<TreeNode> nodes) {
        List<String> texts = new ArrayList<>();
        for (TreeNode node : nodes) {
            texts.add(node.getText());
        }
        return texts;
    }


    @Test
    public void theTreeShowsTheUnitCodesOfTheOrganisationPathAndTheListTheirLinks() {
        TreeListView list = open();
        CommonFilterColumn column = (CommonFilterColumn) list.getFilterColumns().get(0);
        // The organisation filter offers R and C, the current organisation's path, and the page
        // cache starts at C.
        assertEquals(Arrays.asList(String.valueOf(id(root)), String.valueOf(id(child))), TestData.values(column.getComboItems()));
        assertEquals(String.valueOf(id(child)), list.getPageCache().get("createOrg"));
        // U3's organisation is outside the path, so only U1 and U2 are listed.
        assertEquals(Arrays.asList("U1", "U2"), texts(list.getTreeView().find(ROOT).getChildren()));

        list.getTreeView().click(String.valueOf(id(ofChild)));
        DynamicObjectCollection rows = list.getListData();
        // Both links of U2 show: the customer first, then the supplier.
        assertEquals(2, rows.size());
        assertEquals("customer one", rows.get(0).getString("name"));
        // "org" and "bizpartner" show the names of R and of the partner, not their ids.
        assertEquals("root", rows.get(0).getString("org"));
        assertEquals("partner", rows.get(0).getString("bizpartner"));
        assertEquals("S1", rows.get(1).getString("number"));
        // The third list column's key is "keynumber".
        assertEquals("key" + "number", ((kd.bos.list.ListColumn) list.getListColumns().get(2)).get("key"));

        list.doubleClickRow(0);
        // Double-clicking a row opens no form.
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    public void unitCodesAreAddedEditedAndDeletedFromTheTreeToolbarWithinTheirRules() {
        TreeListView list = open();
        ((Button) list.getControl("btnedit")).click();
        // Edit needs the modify right at C, which setUp did not grant.
        assertEquals("error: 没有当前组织下的修改操作权限，禁止操作。", list.getNotifications().get(0));
        grant(child, "4715a0df000000ac");
        ((Button) list.getControl("btnedit")).click();
        // With the right granted, the focus is still on the root node, which cannot be edited.
        assertEquals("tip: 不允许编辑根节点。", list.getNotifications().get(1));

        list.getTreeView().click(String.valueOf(id(ofRoot)));
        ((Button) list.getControl("btndel")).click();
        // U1 was created by R, not the current organisation C, so it cannot be deleted.
        assertEquals("tip: 不能删除其他组织创建的数据。", list.getNotifications().get(2));

        ((Button) list.getControl("btnnew")).click();
        FormView created = lastShown(list);
        // The new code's creating organisation defaults to C.
        assertEquals(id(child), ((DynamicObject) created.getModel().getValue("createorg")).getLong("id"));
        created.getModel().setValue("name", "U4");
        created.invokeOperation("save");
        created.close();
        assertEquals(Arrays.asList("U1", "U2", "U4"), texts(list.getTreeView().find(ROOT).getChildren()));
        // Saving adds U4 to the tree, while the focus stays on U1, the node last clicked.
        assertEquals(String.valueOf(id(ofRoot)), list.getTreeView().getTreeState().getFocusNodeId());

        grant(child, "4715e1f1000000ac");
        list.getTreeView().click(ROOT);
        ((Button) list.getControl("btndel")).click();
        // Deleting also refuses the root node.
        assertEquals("tip: 不允许删除根节点。", list.getNotifications().get(3));
        list.getTreeView().click(String.valueOf(id(ofChild)));
        ((Button) list.getControl("btndel")).click();
        // The confirmation names the code's number and ends with a space.
        assertEquals("confirm: 您确认删除客商统一码U2？ ", list.getNotifications().get(4));
        list.answerConfirm(MessageBoxResult.Yes);
        assertNull(DataStore.load("bd_bizpartnerunitcode", ofChild.getPkValue()));
        // Yes removes U2 from the store and from the tree.
        assertEquals(Arrays.asList("U1", "U4"), texts(list.getTreeView().find(ROOT).getChildren()));
    }

    @Test
    public void linkingCustomersAddsTheChosenOnesNotYetLinked() {
        DynamicObject linked = save("bd_customer", "number", "C1", "createorg", root, "enable", "1", "status", "C");
        // C2 has the partner, the status id and the classification below, and is the one customer
        // the picker offers. C1 is already linked, and C3 is saved with enable "0".
        DynamicObject chosen = save("bd_customer", "number", "C2", "createorg", root, "enable", "1", "status", "C", "bizpartner", partner,
                "customerstatus", 1122390034075371520L);
        save("bd_customer", "number", "C3", "createorg", root, "enable", "0", "status", "C", "customerstatus", 1122390034075371520L);
        TestData.classify(chosen, 712984405228187648L, null, root.getPkValue());
        DynamicObject unitCode = DataStore.load("bd_bizpartnerunitcode", ofChild.getPkValue());
        // A third link, to C1, is added through the model, next to the two SQL links.
        DynamicObject entry = unitCode.getDynamicObjectCollection("entryentity").addNew();
        entry.set("source", "bd_customer");
        entry.set("dataid", linked.getPkValue());
        DataStore.save(unitCode);
        TreeListView list = open();
        list.getTreeView().click(String.valueOf(id(ofChild)));

        ((Toolbar) list.getControl("toolbarap")).clickItem("btn_relationcus", null);
        ListView customers = (ListView) lastShown(list);
        // The picker lists only C2, so C1, though picked again below, adds no entry.
        assertEquals(Arrays.asList(chosen.getPkValue()), ids(customers.getListData()));
        customers.pick(linked.getPkValue(), chosen.getPkValue());

        DynamicObjectCollection links = DataStore.load("bd_bizpartnerunitcode", ofChild.getPkValue()).getDynamicObjectCollection("entryentity");
        // Three existing links plus C2 make four, and C2's link takes its partner from the
        // customer.
        assertEquals(4, links.size());
        assertEquals(chosen.getPkValue(), links.get(3).get("dataid"));
        assertEquals(id(partner), links.get(3).getLong("bizpartnerid"));
        assertEquals(Arrays.asList("C1", "C2", "S1"), TestData.column(list.getListData(), "number"));

        ((BillList) list.getControl("billlistap")).select(links.get(3).getPkValue());
        ((Toolbar) list.getControl("toolbarap")).clickItem("btn_delete", null);
        list.answerConfirm(MessageBoxResult.Yes);
        // Deleting the fourth link brings the count back to three.
        assertEquals(3, DataStore.load("bd_bizpartnerunitcode", ofChild.getPkValue()).getDynamicObjectCollection("entryentity").size());
        ((Toolbar) list.getControl("toolbarap")).clickItem("btn_relationcus", null);
        ((ListView) lastShown(list)).pick(chosen.getPkValue());
        // Linking C2 again shows the same three numbers.
        assertEquals(Arrays.asList("C1", "C2", "S1"), TestData.column(list.getListData(), "number"));
    }

    @Test
    public void removingLinksDeletesTheSelectedRowsAfterConfirmation() {
        TreeListView list = open();
        list.getTreeView().click(String.valueOf(id(ofChild)));
        ((BillList) list.getControl("billlistap")).select(1L);
        ((Toolbar) list.getControl("toolbarap")).clickItem("btn_delete", null);
        // No keeps both rows.
        list.answerConfirm(MessageBoxResult.No);
        assertEquals(2, list.getListData().size());

        ((Toolbar) list.getControl("toolbarap")).clickItem("btn_delete", null);
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("S1"), Arrays.asList(list.getListData().get(0).getString("number")));
        assertEquals(1, list.getListData().size());
        assertFalse(list.getNotifications().isEmpty());
    }
}
