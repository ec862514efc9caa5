/*
 * Tests the classification-standard lists for customers, suppliers and materials against an
 * in-memory data store. setUp clears the store, sets the request user and a login organisation
 * that matches no saved organisation, and builds one organisation view. It adds three
 * organisations, of which only A and B are control units, and a control strategy per master entity
 * that points at that view. Each test opens a list through TestData.openList and checks the
 * organisation filter column, the page-cache keys createOrg, verifyOrg and customfilter, and the
 * permission tips raised before a row opens or an operation runs.
 */
package kd.bd.master.list;

import static kd.bd.master.TestData.id;
import static kd.bd.master.TestData.ids;
import static kd.bd.master.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bd.master.TestData;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;

/** The customer, supplier and material classification-standard lists. */
public class GroupStandardListTest {
    /**
     * orgA and orgB are saved as control units in the view, so they are the organisations the list
     * offers.
     */
    private DynamicObject orgA;
    private DynamicObject orgB;
    /**
     * Kept in a field so a test can delete the material strategy and leave only the other
     * entities' strategies.
     */
    private DynamicObject materialStrategy;

    @Before
    public void setUp() {
        // Clearing first keeps records from earlier tests out of list data and id assertions.
        DataStore.clear();
        // User "7" matches the user 7L written by grant, so saved permission rows apply to this
        // request.
        RequestContext.get().setUserId("7");
        // Organisation 0 matches no saved organisation, so lists opened without another login
        // organisation fall back to org A.
        RequestContext.get().setOrgId(0L);
        // The view's number "15" and tree type "10" come back later as the F7 parameters
        // orgViewSchemeNumber and orgFuncId.
        DynamicObject view = save("bos_org_viewschema", "number", "15", "treetype", "10");
        orgA = save("bos_org", "number", "A", "name", "org A", "enable", "1");
        orgB = save("bos_org", "number", "B", "name", "org B", "enable", "1");
        DynamicObject notUnit = save("bos_org", "number", "N", "name", "org N", "enable", "1");
        save("bos_org_structure", "org", orgA, "view", view, "longnumber", "A", "isctrlunit", true);
        save("bos_org_structure", "org", orgB, "view", view, "longnumber", "B", "isctrlunit", true);
        // Saved with isctrlunit false, so org N is missing from the organisation combo checked in
        // the first test.
        save("bos_org_structure", "org", notUnit, "view", view, "longnumber", "N", "isctrlunit", false);
        save("bd_ctrlstrategy", "entity", "bd_customer", "ctrlview", view);
        save("bd_ctrlstrategy", "entity", "bd_supplier", "ctrlview", view);
        materialStrategy = save("bd_ctrlstrategy", "entity", "bd_material", "ctrlview", view);
    }

    private static ListView open(String form) {
        return TestData.openList(new ListShowParameter(), form);
    }

    /**
     * Saves a permission row for user 7 in one organisation for one entity and permission item;
     * tests call it after a failed attempt so the same action can be retried.
     */
    private static void grant(DynamicObject org, String entity, String permItem) {
        save("perm_userperm", "user", 7L, "org", org.getPkValue(), "entity", entity, "permitem", permItem);
    }

    /**
     * The organisation filter column is built at open time and seeds the page cache with the
     * chosen organisation.
     */
    @Test
    public void openingTheListAddsTheOrganisationColumnDefaultingToTheLoginOrganisationElseTheFirst() {
        // With org B as the login organisation, B becomes the column default and the createOrg
        // value.
        RequestContext.get().setOrgId(id(orgB));
        ListView list = open("bd_customergroupstandard");
        CommonFilterColumn column = (CommonFilterColumn) list.getFilterColumns().get(0);
        assertEquals("useorg.id", column.getFieldName());
        assertTrue(column.isMustInput());
        // Only the two control units appear, in save order; org N is left out.
        assertEquals(Arrays.asList(String.valueOf(id(orgA)), String.valueOf(id(orgB))), TestData.values(column.getComboItems()));
        assertEquals(String.valueOf(id(orgB)), column.getDefaultValue());
        assertEquals(String.valueOf(id(orgB)), list.getPageCache().get("createOrg"));
        assertEquals(String.valueOf(id(orgB)), list.getPageCache().get("verifyOrg"));
        assertTrue(list.getPageCache().get("customfilter").contains(String.valueOf(id(orgB))));

        // A login organisation of 12345 matches no combo item, so the first item, org A, is used.
        RequestContext.get().setOrgId(12345L);
        assertEquals(String.valueOf(id(orgA)), open("bd_customergroupstandard").getPageCache().get("createOrg"));
    }

    @Test
    public void theListShowsTheStandardsOfTheChosenOrganisation() {
        DynamicObject ofA = save("bd_customergroupstandard", "number", "SA", "createorg", orgA, "enable", "1");
        DynamicObject disabledOfA = save("bd_customergroupstandard", "number", "SA2", "createorg", orgA, "enable", "0");
        DynamicObject ofB = save("bd_customergroupstandard", "number", "SB", "createorg", orgB, "enable", "1");
        ListView list = open("bd_customergroupstandard");
        // By default the list shows org A's standards, both the enabled and the disabled one, and
        // none of org B's.
        assertEquals(Arrays.asList(ofA.getPkValue(), disabledOfA.getPkValue()), ids(list.getListData()));

        // Searching with another useorg.id moves createOrg to that organisation and refilters the
        // rows.
        list.search(TestData.customFilter("useorg.id", id(orgB)));
        assertEquals(String.valueOf(id(orgB)), list.getPageCache().get("createOrg"));
        assertEquals(Arrays.asList(ofB.getPkValue()), ids(list.getListData()));
    }

    @Test
    public void theOrganisationF7IsLimitedToTheEntitysOrganisationsInItsControlView() {
        // Only the customer and supplier strategies remain; the customer list's F7 is still
        // limited to A and B.
        DataStore.delete("bd_ctrlstrategy", materialStrategy.getPkValue());
        ListView list = open("bd_customergroupstandard");
        BeforeFilterF7SelectEvent event = ((FilterContainer) list.getControl("filtercontainerap")).openF7("useorg.id", "bos_org");

        // Running the event's QFilters against bos_org returns A and B but not the non-unit org N.
        assertEquals(Arrays.asList(orgA.getPkValue(), orgB.getPkValue()), ids(QueryServiceHelper.query("bos_org", "id",
                event.getQfilters().toArray(new kd.bos.orm.query.QFilter[0]), "id")));
        assertEquals("10", event.getCustomParams().get("orgFuncId"));
        assertEquals("15", event.getCustomParams().get("orgViewSchemeNumber"));
    }

    @Test
    public void openingAStandardNeedsTheModifyPermissionInTheOrganisation() {
        save("bd_customergroupstandard", "number", "SA", "createorg", orgA, "enable", "1");
        ListView list = open("bd_customergroupstandard");
        // Without a grant the row does not open: one tip is raised and no form is shown.
        list.openRow(0);
        assertEquals(Arrays.asList("tip: 该用户在当前业务组织下没有修改权限。"), list.getNotifications());
        assertTrue(list.getShownForms().isEmpty());

        // After the grant the same row opens in the standard's own form.
        grant(orgA, "bd_customergroupstandard", "4715a0df000000ac");
        list.openRow(0);
        assertEquals("bd_customergroupstandard", list.getShownForms().get(0).getFormId());
    }

    @Test
    public void operationsNeedAnOrganisationAndTheirPermissionAndCarryTheOrganisation() {
        DynamicObject standard = save("bd_customergroupstandard", "number", "SA", "createorg", orgA, "enable", "1");
        ListView list = open("bd_customergroupstandard");
        ((BillList) list.getControl("billlistap")).select(standard.getPkValue());

        // Disabling without its permission item raises a tip and queues no operation.
        list.invokeOperation("disable");
        assertEquals(Arrays.asList("tip: 该用户在当前业务组织下没有disable权限。"), list.getNotifications());
        assertTrue(list.getOperations().isEmpty());

        grant(orgA, "bd_customergroupstandard", "47160c2b000000ac");
        list.invokeOperation("disable");
        // Once permitted, the operation option carries org A's id as the createOrg variable, and
        // the record's enable becomes "0".
        assertEquals(String.valueOf(id(orgA)), list.getOperations().get(0).getOption().getVariableValue("createOrg"));
        assertEquals("0", DataStore.load("bd_customergroupstandard", standard.getPkValue()).getString("enable"));

        // The grant for disable does not cover export, so export raises its own tip as the second
        // notification.
        list.invokeOperation("exportlist");
        assertEquals("tip: 该用户在当前业务组织下没有导出权限。", list.getNotifications().get(1));

        // An empty createOrg in the page cache makes "new" end in the empty-organisation error
        // rather than a permission tip.
        list.getPageCache().put("createOrg", "");
        list.invokeOperation("new");
        assertEquals("error: 当前业务组织为空，不允许操作。", list.getNotifications().get(2));
    }

    @Test
    public void supplierAndMaterialListsCheckTheirOwnPermissions() {
        // Each list checks permissions against its own entity, so the grant for one entity has no
        // effect on the other.
        for (String entity : new String[] {"bd_suppliergroupstandard", "bd_materialgroupstandard"}) {
            ListView list = open(entity);
            list.invokeOperation("new");
            assertEquals(entity, Arrays.asList("tip: 该用户在当前业务组织下没有new权限。"), list.getNotifications());

            // The list is reopened after the grant before "new" is tried again.
            grant(orgA, entity, "47156aff000000ac");
            list = open(entity);
            list.invokeOperation("new");
            assertEquals(entity, entity, list.getShownForms().get(0).getFormId());
            // createOrg is filled from the default organisation, so the empty-organisation error
            // must not appear.
            assertFalse(entity, list.getNotifications().contains("error: 当前业务组织为空，不允许操作。"));
        }
    }
}
