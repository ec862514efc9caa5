/*
 * Drives the customer and supplier forms, the site forms and the supplier-site list through the
 * views a user would touch, then checks what the models, notifications and store hold. Every test
 * starts from an emptied store with the root, child and other organisations, the control
 * strategies of customers and suppliers, the root as current organisation and the supplier-site
 * parameter switched on. Partners are opened from their list so the form knows the list's
 * organisation, and the site tab's items are clicked by operation name. Some sites are written by
 * SQL, so the tab and list are checked against rows that never passed through a form.
 */
package kd.bd.master;

import static kd.bd.master.TestData.id;
import static kd.bd.master.TestData.ids;
import static kd.bd.master.TestData.lastShown;
import static kd.bd.master.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Customer and supplier sites: the site tabs of the partner forms, the site forms and the supplier-site list. */
public class SiteTest {
    /**
     * Organisation R, under which partners and most sites are created and used.
     */
    private DynamicObject root;
    /**
     * Organisation R!C, used for sites that the root's tab must not show and as the target of
     * assignments.
     */
    private DynamicObject child;
    /**
     * The control-strategy record of customers, changed by the assignment tests before they create
     * data.
     */
    private DynamicObject strategy;

    @Before
    public void setUp() {
        // Clears what earlier tests stored, so the fixed numbers such as S1 and C1 don't collide.
        DataStore.clear();
        DynamicObject[] orgs = TestData.orgPath("bd_customer", "bd_supplier");
        root = orgs[0];
        child = orgs[1];
        // orgPath saved one strategy per entity, so taking the first match for the customer entity
        // is unambiguous.
        strategy = DataStore.find("bd_ctrlstrategy", new QFilter[] {new QFilter("entity", "=", "bd_customer")}, null).get(0);
        RequestContext.get().setOrgId(id(root));
        // Without this parameter the supplier form hides its site tab, as the last step of the
        // supplier-tab test shows.
        save("bos_appparameter", "app", "bd", "enablesuppliersite", true);
    }

    /**
     * Partner used by both forms: a currency of 7 and one bank row whose account 6222 a new site
     * must copy.
     */
    private DynamicObject partner(String entity, String number) {
        DynamicObject partner = save(entity, "number", number, "name", number, "createorg", root, "useorg", root, "settlementcyid", 7L,
                "enable", "1");
        // masterid takes the record's own key, which exists only after the first save, hence the
        // second save below with the bank row.
        partner.set("masterid", partner.getPkValue());
        partner.getDynamicObjectCollection("entry_bank").addNew().set("bankaccount", "6222");
        return DataStore.save(partner);
    }

    private DynamicObject site(DynamicObject customer, String number, DynamicObject createOrg, DynamicObject useOrg, String enable) {
        // cusmasterid holds the customer's key as text, while customer holds the object itself.
        return save("bd_customersite", "number", number, "name", number, "customer", customer, "cusmasterid", String.valueOf(id(customer)),
                "createorg", createOrg, "useorg", useOrg, "enable", enable);
    }

    /** Opens a partner from its list, as the user does, so the form's parent holds the list's organisation. */
    private static FormView openFromList(String entity, DynamicObject partner) {
        // Finds the partner's row by key; if the list lacks it, indexOf gives -1 and the open
        // fails.
        ListView list = TestData.openList(new ListShowParameter(), entity);
        list.openRow(ids(list.getListData()).indexOf(partner.getPkValue()));
        List<FormShowParameter> shown = list.getShownForms();
        // The last form shown by the list is the partner form just opened.
        return FormView.find(shown.get(shown.size() - 1).getPageId());
    }

    /**
     * Clicks an item of the site tab page on the partner form's tab control, passing the operation
     * the item runs.
     */
    private static void siteItem(FormView form, String operation) {
        ((Tab) form.getControl("tabap")).clickItem("tabpageap_site", operation);
    }


    @Test
    public void theCustomerFormShowsTheEnabledSitesOfTheListsOrganisationAndOpensThem() {
        DynamicObject customer = partner("bd_customer", "C1");
        DynamicObject shown = site(customer, "S1", root, root, "1");
        site(customer, "S2", root, root, "0");
        site(customer, "S3", child, child, "1");
        FormView form = openFromList("bd_customer", customer);
        // Only S1 appears: S2 is disabled and S3 belongs to the child, while the list's
        // organisation is the root.
        assertEquals(Arrays.asList("S1"), Arrays.asList(form.getModel().getValue("sitenumber", 0)));
        assertEquals(1, form.getModel().getEntryRowCount("entry_site"));

        // S4 is stored after the form is open; selecting the tab again reloads the entry, so two
        // rows show.
        site(customer, "S4", root, root, "1");
        ((Tab) form.getControl("tabap")).selectTab("tabpageap_site");
        assertEquals(2, form.getModel().getEntryRowCount("entry_site"));

        ((EntryGrid) form.getControl("entry_site")).clickHyperLink("sitenumber", 0);
        assertEquals(String.valueOf(id(shown)), String.valueOf(form.getShownForms().get(0).getPkId()));

        // The manage item opens the customer-site list with two list filters.
        siteItem(form, "address_manger");
        ListShowParameter manage = (ListShowParameter) form.getShownForms().get(1);
        assertEquals("bd_customersite", manage.getBillFormId());
        assertEquals(2, manage.getListFilterParameter().getQFilters().size());
    }

    @Test
    public void aNewSiteIsPrefilledFromItsCustomerAndComesBackToTheEntry() {
        // An unsaved customer opened outside a list; clicking add here is checked only in that it
        // must not throw.
        siteItem(TestData.open("bd_customer", null), "address_add");
        FormView first = openFromList("bd_customer", partner("bd_customer", "C0"));
        siteItem(first, "address_add");
        FormView firstSite = lastShown(first);
        firstSite.getModel().setValue("number", "ST-0");
        ((Toolbar) firstSite.getControl("tbmain")).clickItem("bar_save", "save");
        // The saved site comes back into row 0 with its creating organisation's name, which is R
        // for the root.
        assertEquals("R", first.getModel().getValue("sitecreateorg", 0));
        DynamicObject customer = partner("bd_customer", "C1");
        site(customer, "ST-A", root, root, "1");
        site(customer, "ST-C", root, root, "1");
        FormView form = openFromList("bd_customer", customer);
        siteItem(form, "address_add");
        FormView site = lastShown(form);
        // The new site form takes currency 7, the root as use organisation and account 6222 from
        // the customer.
        assertEquals(7L, site.getModel().getValue("settlementcyid"));
        assertEquals(id(root), ((DynamicObject) site.getModel().getValue("useorg")).getLong("id"));
        assertEquals("6222", site.getModel().getValue("bankaccount", 0));

        site.getModel().setValue("number", "ST-Z9");
        ((Toolbar) site.getControl("tbmain")).clickItem("bar_save", "save");
        assertTrue(site.isClosed());
        // After saving, the site form closes and the entry holds the new site after the two
        // existing ones, ordered by number.
        assertEquals(Arrays.asList("ST-A", "ST-C", "ST-Z9"), Arrays.asList(form.getModel().getValue("sitenumber", 0),
                form.getModel().getValue("sitenumber", 1), form.getModel().getValue("sitenumber", 2)));
    }

    @Test
    public void originalSitesAreAssignedToTheOrganisationsTheStrategyAllowsAndKeepTheirNumber() {
        // Sets the strategy value under which the assignment below offers organisations.
        strategy.set("ctrlstrategy", "6");
        DataStore.save(strategy);
        DynamicObject customer = partner("bd_customer", "C1");
        DynamicObject original = site(customer, "S1", root, root, "1");
        FormView form = openFromList("bd_customer", customer);
        siteItem(form, "address_allot");
        // Assigning with no site row selected gives this error notice and opens nothing.
        assertEquals("error: 请选择数据。", form.getNotifications().get(0));

        ((EntryGrid) form.getControl("entry_site")).selectRows(0);
        siteItem(form, "address_allot");
        ListView orgs = (ListView) lastShown(form);
        // Only the child is offered: neither the site's own organisation nor O is listed.
        assertEquals(Arrays.asList(child.getPkValue()), ids(orgs.getListData()));
        orgs.pick(child.getPkValue());
        // Picking the child stores one copy of S1 used by the child and still created by the root.
        List<DynamicObject> copies = DataStore.find("bd_customersite", new QFilter[] {new QFilter("useorg", "=", id(child))}, null);
        assertEquals(1, copies.size());
        assertEquals(id(root), copies.get(0).getLong("createorg"));
        assertEquals("success: 操作成功", form.getNotifications().get(1));

        // A second assignment to the same organisation adds no further copy.
        siteItem(form, "address_allot");
        ((ListView) lastShown(form)).pick(child.getPkValue());
        assertEquals(1, DataStore.find("bd_customersite", new QFilter[] {new QFilter("useorg", "=", id(child))}, null).size());

        // On a copy the number can't be edited; on the original it can, and a saved rename carries
        // over to the copy.
        assertFalse(TestData.open("bd_customersite", copies.get(0).getPkValue()).isEnable("number"));
        FormView originalForm = TestData.open("bd_customersite", original.getPkValue());
        assertTrue(originalForm.isEnable("number"));
        originalForm.getModel().setValue("number", "S1-new");
        originalForm.invokeOperation("save");
        assertEquals("S1-new", DataStore.load("bd_customersite", copies.get(0).getPkValue()).getString("number"));
        // A blank number fails the save, and the copy keeps the last saved number.
        originalForm.getModel().setValue("number", "");
        assertFalse(originalForm.invokeOperation("save").isSuccess());
        assertEquals("S1-new", DataStore.load("bd_customersite", copies.get(0).getPkValue()).getString("number"));
    }

    @Test
    public void aSiteAssignedFromAnotherOrganisationIsConfirmedFirst() {
        // Puts the customer under the strategy value that leads to the confirmation below.
        strategy.set("ctrlstrategy", "1");
        DataStore.save(strategy);
        DynamicObject customer = partner("bd_customer", "C1");
        // Registers the customer as used by the child directly in its table, so the child is a use
        // organisation of it.
        DB.execute(DBRoute.basedata, "INSERT INTO t_bd_customerusereg (fdataid, fuseorgid, fctrlstrategy) VALUES (?, ?, ?)",
                new Object[] {customer.getPkValue(), child.getPkValue(), "1"});
        // A site created by the child but used by the root, the case that needs confirming before
        // assignment.
        site(customer, "S1", child, root, "1");
        FormView form = openFromList("bd_customer", customer);
        ((EntryGrid) form.getControl("entry_site")).selectRows(0);
        siteItem(form, "address_allot");
        // The confirmation comes first and no organisation list is shown until it is answered.
        assertTrue(form.getNotifications().get(0).startsWith("confirm: 选中的地点数据中存在分配给当前组织的地点数据"));
        assertTrue(form.getShownForms().isEmpty());

        // Answering yes opens the organisation list, which offers only the child.
        form.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList(child.getPkValue()), ids(((ListView) lastShown(form)).getListData()));
    }

    @Test
    public void theSupplierSiteTabFollowsTheParameterAndShowsTheSitesOfTheSql() {
        DynamicObject supplier = partner("bd_supplier", "P1");
        // A site written by SQL with fenable "0" and the root as both organisations; the tab reads
        // it back by SQL.
        DB.execute(DBRoute.basedata, "INSERT INTO t_bd_suppliersite (fid, fnumber, fname, faddress, fbizfunction, fenable, fcreateorgid, fuseorgid, fsupmasterid)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {91L, "SS1", "site", 0L, "1", "0", root.getPkValue(), root.getPkValue(), supplier.getPkValue()});
        FormView form = openFromList("bd_supplier", supplier);
        assertEquals("SS1", form.getModel().getValue("sitenumber", 0));
        assertEquals("R", form.getModel().getValue("siteuseorg", 0));
        // The status column shows the disabled text for fenable "0", and the use organisation
        // shows the root's name R.
        assertEquals("禁用", form.getModel().getValue("sitestatus", 0));
        siteItem(form, "address_add");
        FormView added = lastShown(form);
        added.getModel().setValue("number", "SS2");
        ((Toolbar) added.getControl("tbmain")).clickItem("bar_save", "save");
        // Closing the added site form after saving brings SS2 into the tab's second row.
        added.closeByUser();
        assertEquals("SS2", form.getModel().getValue("sitenumber", 1));

        // The address lookup offers addresses whose supplierid text equals this supplier's key; A2
        // carries 42 and isn't offered.
        DynamicObject address = save("bd_address", "number", "A1", "supplierid", String.valueOf(id(supplier)), "enable", "1");
        save("bd_address", "number", "A2", "supplierid", "42", "enable", "1");
        assertEquals(Arrays.asList(address.getPkValue()), ids(((BasedataEdit) form.getControl("billaddress")).fuzzySearch("")));

        // A supplier form opened by the list's new operation isn't saved, so adding a site only
        // gives a tip.
        ListView list = TestData.openList(new ListShowParameter(), "bd_supplier");
        list.invokeOperation("new");
        siteItem(lastShown(list), "address_add");
        assertEquals("tip: 新增地点信息前请先保存供应商信息。", lastShown(list).getNotifications().get(0));
        // Saving with the existing parameter's key replaces that record with the flag off, and the
        // tab is then hidden.
        save("bos_appparameter", "id", DataStore.loadAll("bos_appparameter").get(0).getPkValue(), "app", "bd", "enablesuppliersite", false);
        assertFalse(openFromList("bd_supplier", supplier).isVisible("tabpageap_site"));
    }

    @Test
    public void aNewSupplierSiteIsPrefilledFromItsSupplier() {
        DynamicObject supplier = partner("bd_supplier", "P1");
        // Opens a supplier site without a supplier form, passing the supplier's key and the use
        // organisation as custom parameters.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bd_suppliersite");
        parameter.setCustomParam("id", supplier.getPkValue());
        parameter.setCustomParam("useOrg", id(root));
        FormView site = FormView.open(parameter);
        assertEquals(id(supplier), ((DynamicObject) site.getModel().getValue("supplier")).getLong("id"));
        assertEquals("6222", site.getModel().getValue("bankaccount", 0));
        // The bank-account type combo offers four items.
        assertEquals(4, ((ComboEdit) site.getControl("bankaccounttype")).getComboItems().size());
        ((Toolbar) site.getControl("tbmain")).clickItem("bar_save", "save");
        // After saving, a user close leaves the form open.
        site.closeByUser();
        assertFalse(site.isClosed());
    }

    @Test
    public void theSupplierSiteListShowsTheSitesOfItsOrganisationFromItsSql() {
        // Number, name and enable of five SQL rows; rows 0 to 3 are used by the root, row 4 (SS3)
        // by the child.
        String[][] sites = {{"SS1", "site", "1"}, {"SS2", "site", "0"}, {"SS10", "site", "0"}, {"SS4", "other", "0"}, {"SS3", "site", "1"}};
        for (int i = 0; i < sites.length; i++) {
            DB.execute(DBRoute.basedata, "INSERT INTO t_bd_suppliersite (fid, fnumber, fname, fenable, fcreateorgid, fuseorgid) VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[] {i + 1, sites[i][0], sites[i][1], sites[i][2], root.getPkValue(), i < 4 ? root.getPkValue() : child.getPkValue()});
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setUseOrgId(id(root));
        // With use organisation root and name "site", SS4 (other name) and SS3 (child) drop out,
        // leaving three rows.
        parameter.getListFilterParameter().setFilter(new QFilter("name", "=", "site"));
        ListView list = TestData.openList(parameter, "bd_suppliersite");
        assertEquals(String.valueOf(id(root)), list.getPageCache().get("createorg"));
        DynamicObjectCollection rows = list.getListData();
        // Numbers sort as text, so SS10 comes between SS1 and SS2.
        assertEquals(Arrays.asList("SS1", "SS10", "SS2"), TestData.column(rows, "number"));
        assertEquals("R", rows.get(0).getDynamicObject("useorg").getString("name"));
        assertEquals(3, list.getListCount());
        assertEquals(5, list.getListColumns().size());
        // Searching enable "0" keeps the two disabled rows, SS10 and SS2.
        list.search(TestData.customFilter("enable", "0"));
        assertEquals(Arrays.asList("SS10", "SS2"), TestData.column(list.getListData(), "number"));
    }
}
