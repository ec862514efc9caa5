/*
 * Tests the customer and supplier edit forms, opened through TestData on the in-memory DataStore.
 * setUp creates an organisation path for both entity types and a customer C1 under its root. The
 * tests then cover four things: what opening a record enables or hides; how the classification,
 * address and contact entries read and write their own stores; how the import step resolves or
 * cancels rows; and how field changes reset dependent fields. clickTab and linkman are helpers the
 * tests share.
 */
package kd.bd.master;

import static kd.bd.master.TestData.id;
import static kd.bd.master.TestData.ids;
import static kd.bd.master.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

/** The customer and supplier edit forms. */
public class CustomerSupplierFormTest {
    /**
     * The root is the first organisation returned by TestData.orgPath. Records that need a create
     * organisation are saved under it.
     */
    private DynamicObject root;
    private DynamicObject customer;

    @Before
    public void setUp() {
        DataStore.clear();
        root = TestData.orgPath("bd_customer", "bd_supplier")[0];
        customer = save("bd_customer", "number", "C1", "name", "C1", "createorg", root);
    }

    /**
     * Clicks an item on a page of the tabap tab, which runs the named operation as a user would.
     */
    private static void clickTab(FormView form, String page, String operation) {
        ((Tab) form.getControl("tabap")).clickItem(page, operation);
    }

    /**
     * Adds a contact row with its deleted flag already set, and returns the row entity so later
     * checks can read its flags directly.
     */
    private static DynamicObject linkman(FormView form, boolean deleted) {
        int row = form.getModel().createNewEntryRow("entry_linkman");
        form.getModel().setValue("deleteidentity", deleted, row);
        return form.getModel().getEntryRowEntity("entry_linkman", row);
    }

    @Test
    public void openingFollowsTheBusinessPartnerSwitchAndLocksTheInternalCompany() {
        // On a new customer, the deleted flag column is hidden and the business partner is locked.
        // The internal company stays locked until its checkbox is ticked, and that checkbox is
        // editable.
        FormView created = TestData.open("bd_customer", null);
        assertFalse(created.isVisible("deleteidentity"));
        assertFalse(created.isEnable("bizpartner"));
        assertFalse(created.isEnable("internal_company"));
        assertTrue(created.isEnable("chkisinternalcompany"));

        // A stored record locks the internal company checkbox.
        FormView stored = TestData.open("bd_customer", customer.getPkValue());
        assertFalse(stored.isEnable("chkisinternalcompany"));

        // Turning on the bd app's partner parameter leaves the supplier's bizpartner hidden and
        // not mandatory. The bank account type offers four choices.
        save("bos_appparameter", "app", "bd", "enablepartner", true);
        FormView supplier = TestData.open("bd_supplier", null);
        assertFalse(supplier.isVisible("bizpartner"));
        assertFalse(((BasedataEdit) supplier.getControl("bizpartner")).isMustInput());
        assertEquals(4, ((ComboEdit) supplier.getControl("bankaccounttype")).getComboItems().size());
    }

    @Test
    public void aStoredSupplierFromAnotherSourceIsLockedWhenSourceControlIsOn() {
        // S1 is made its own master by pointing masterid at its own key. S2 shares that master,
        // and both come from source "2".
        DynamicObject supplier = save("bd_supplier", "number", "S1", "source", "2", "createorg", root);
        supplier.set("masterid", supplier.getPkValue());
        DataStore.save(supplier);
        DynamicObject copy = save("bd_supplier", "number", "S2", "source", "2", "masterid", supplier.getPkValue());
        // Without the bill parameter, the bank page stays editable even for a record from another
        // source.
        assertTrue(TestData.open("bd_supplier", supplier.getPkValue()).isEnable("tabpageap_bank"));

        // With source control on, the master locks issuppcolla and its bank page. The copy that
        // shares the master locks its base page but keeps the bank page editable.
        save("bos_billparameter", "formid", "bd_supplier", "enablesource", true);
        FormView master = TestData.open("bd_supplier", supplier.getPkValue());
        assertFalse(master.isEnable("issuppcolla"));
        assertFalse(master.isEnable("tabpageap_bank"));
        FormView other = TestData.open("bd_supplier", copy.getPkValue());
        assertFalse(other.isEnable("tabpageap_base"));
        assertTrue(other.isEnable("tabpageap_bank"));
        // Saving with an existing id overwrites S2. Once its source is "1", the form unlocks its
        // type again.
        save("bd_supplier", "id", copy.getPkValue(), "number", "S2", "source", "1");
        assertTrue(TestData.open("bd_supplier", copy.getPkValue()).isEnable("type"));
    }

    @Test
    public void savingTheClassificationStoresNewOrChangedRows() {
        DynamicObject standard = save("bd_customergroupstandard", "number", "S", "name", "S", "createorg", root, "enable", "1");
        DynamicObject group = save("bd_customergroup", "number", "G", "name", "G", "standard", standard, "createorg", root, "enable", "1");
        DynamicObject disabled = save("bd_customergroup", "number", "X", "name", "X", "standard", standard, "createorg", root, "enable", "0");
        // A new, unsaved customer is clicked through only to show that this does not fail. There
        // is no assertion on it.
        clickTab(TestData.open("bd_customer", null), "tabpageap", "btn_savestandard");

        // With no classification rows there is nothing to store and no notification.
        FormView form = TestData.open("bd_customer", customer.getPkValue());
        clickTab(form, "tabpageap", "btn_savestandard");
        assertTrue(form.getNotifications().isEmpty());
        int row = form.getModel().createNewEntryRow("entry_groupstandard");
        form.getModel().setValue("standardid", standard.getPkValue(), row);
        form.getModel().setValue("groupid", disabled.getPkValue(), row);
        // The row points at a disabled group, so saving stops with a tip. Rows in the tip are
        // counted from 1.
        clickTab(form, "tabpageap", "btn_savestandard");
        assertEquals("tip: 第1行分类不可用。", form.getNotifications().get(0));

        // With an enabled group, one detail record links group to customer. The form is left
        // unchanged after the save.
        form.getModel().setValue("groupid", group.getPkValue(), row);
        clickTab(form, "tabpageap", "btn_savestandard");
        assertEquals("success: 分类标准保存成功。", form.getNotifications().get(1));
        assertFalse(form.getModel().getDataChanged());
        DynamicObject detail = DataStore.loadAll("bd_customergroupdetail").get(0);
        assertEquals(id(group), detail.getLong("group"));
        assertEquals(id(customer), detail.getLong("customer"));
        assertEquals(id(group), form.getModel().getEntryRowEntity("entry_groupstandard", 0).getLong("groupid"));

        // A second standard with its own group adds a second row. Reopening shows both rows stored
        // and nothing pending.
        DynamicObject other = save("bd_customergroupstandard", "number", "S2", "name", "S2", "createorg", root, "enable", "1");
        row = form.getModel().createNewEntryRow("entry_groupstandard");
        form.getModel().setValue("standardid", other.getPkValue(), row);
        form.getModel().setValue("groupid", save("bd_customergroup", "number", "G2", "standard", other, "enable", "1").getPkValue(), row);
        clickTab(form, "tabpageap", "btn_savestandard");
        FormView reopened = TestData.open("bd_customer", customer.getPkValue());
        assertEquals(2, reopened.getModel().getEntryRowCount("entry_groupstandard"));
        assertFalse(reopened.getModel().getDataChanged());
        // Deleting row 1 and saving removes its detail record. Only the first detail remains.
        reopened.getModel().deleteEntryRow("entry_groupstandard", 1);
        clickTab(reopened, "tabpageap", "btn_savestandard");
        assertEquals(Arrays.asList(detail.getPkValue()), ids(DataStore.loadAll("bd_customergroupdetail")));
    }

    @Test
    public void addressesAreAddedFromTheEntryAndOpenedFromTheirNumber() {
        // A new customer has no key for an address to point to, so adding an address asks for a
        // save first.
        FormView created = TestData.open("bd_customer", null);
        clickTab(created, "tabpageap_address", "address_add");
        assertEquals("error: 请先保存数据。", created.getNotifications().get(0));

        FormView form = TestData.open("bd_customer", customer.getPkValue());
        clickTab(form, "tabpageap_address", "address_add");
        FormView address = FormView.find(form.getShownForms().get(0).getPageId());
        // The address form gets the customer's id as a string custom parameter. The test copies
        // that parameter into the address, as the address form would.
        assertEquals(String.valueOf(id(customer)), address.getFormShowParameter().getCustomParam("customerid"));
        address.getModel().setValue("number", "A1");
        address.getModel().setValue("customerid", address.getFormShowParameter().getCustomParam("customerid"));
        address.invokeOperation("save");
        address.close();
        // Saving and closing the address fills addnumber on the customer's address row.
        assertEquals("A1", form.getModel().getValue("addnumber", 0));

        ((EntryGrid) form.getControl("entry_address")).clickHyperLink("addnumber", 0);
        // The number's hyperlink opens the same address record by its key.
        assertEquals(address.getModel().getDataEntity().getPkValue(), form.getShownForms().get(1).getPkId());

        FormView reopened = TestData.open("bd_customer", customer.getPkValue());
        assertEquals("A1", reopened.getModel().getValue("addnumber", 0));
        ((EntryGrid) reopened.getControl("entry_address")).selectRows(0);
        // Deleting a selected address removes the bd_address record as well as the row.
        clickTab(reopened, "tabpageap_address", "address_delete");
        assertTrue(DataStore.loadAll("bd_address").isEmpty());
        assertEquals(0, reopened.getModel().getEntryRowCount("entry_address"));
    }

    @Test
    public void lookupsAreLimitedToThisRecordsAddressesAndTheRowsStandard() {
        // A2 is invalid and A3 belongs to another customer, so the contact's address lookup offers
        // A1 only.
        DynamicObject valid = save("bd_address", "number", "A1", "customerid", String.valueOf(id(customer)), "invalid", false);
        save("bd_address", "number", "A2", "customerid", String.valueOf(id(customer)), "invalid", true);
        save("bd_address", "number", "A3", "customerid", "42", "invalid", false);
        DynamicObject standard = save("bd_customergroupstandard", "number", "S", "name", "S", "createorg", root, "enable", "1");
        DynamicObject group = save("bd_customergroup", "number", "G", "standard", standard, "enable", "1");
        // Group H sits under another standard, T. The group lookup is limited to the row's
        // standard, so it offers G alone.
        save("bd_customergroup", "number", "H", "standard", save("bd_customergroupstandard", "number", "T"), "enable", "1");
        FormView form = TestData.open("bd_customer", customer.getPkValue());
        linkman(form, false);
        assertEquals(Arrays.asList(valid.getPkValue()), ids(((BasedataEdit) form.getControl("associatedaddress")).fuzzySearch("")));

        int row = form.getModel().createNewEntryRow("entry_groupstandard");
        form.getModel().setValue("standardid", standard.getPkValue(), row);
        assertEquals(Arrays.asList(standard.getPkValue()), ids(((BasedataEdit) form.getControl("standardid")).fuzzySearch("")));
        assertEquals(Arrays.asList(group.getPkValue()), ids(((BasedataEdit) form.getControl("groupid")).fuzzySearch("")));

        ((BasedataEdit) form.getControl("salerid")).click();
        // The salesperson lookup is shown with isShowPartner set to false.
        assertEquals(Boolean.FALSE, form.getShownForms().get(0).getCustomParam("isShowPartner"));
    }

    @Test
    public void importResolvesContactAddressesByNumberAndCancelsWhatItCannot() {
        // Each import row is a customer C1 whose one contact names an address by number: A1 exists
        // and A9 does not.
        DynamicObject address = save("bd_address", "number", "A1", "customerid", String.valueOf(id(customer)));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String number : new String[] {"A1", "A9"}) {
            Map<String, Object> associated = new HashMap<>();
            associated.put("number", number);
            Map<String, Object> row = new HashMap<>();
            row.put("number", "C1");
            row.put("createorg", Collections.singletonMap("number", "R"));
            // The row, the entry list and the contact map are mutable, because the import writes
            // the resolved address id back into the contact map.
            row.put("entry_linkman", new ArrayList<>(Collections.singletonList(new HashMap<>(Collections.singletonMap("associatedaddress", associated)))));
            rows.add(row);
        }
        List<String> cancelled = TestData.open("bd_customer", null).importData(rows).getCancelMessages();

        // Only the row naming A9 is cancelled. Its message starts with the row's index in the
        // list, 1.
        assertEquals(Arrays.asList("1,0: 输入的关联地址信息不存在。"), cancelled);
        // Row 0's address map now carries the id of A1.
        Map<?, ?> resolved = (Map<?, ?>) ((Map<?, ?>) ((List<?>) rows.get(0).get("entry_linkman")).get(0)).get("associatedaddress");
        assertEquals(address.getPkValue(), resolved.get("id"));
    }

    @Test
    public void supplierImportRowsWithNeitherIdNorNumberAskForThem() {
        Map<String, Object> address = Collections.singletonMap("number", "A1");
        // Neither row has an id or a number. One names a billing address and the other a contact
        // address, and each is cancelled with the same request for id or number and create
        // organisation.
        Map<String, Object> billed = new HashMap<>(Collections.singletonMap("billaddress", new HashMap<>(address)));
        Map<String, Object> linked = new HashMap<>(Collections.singletonMap("entry_linkman",
                Collections.singletonList(new HashMap<>(Collections.singletonMap("associatedaddress", new HashMap<>(address))))));
        for (Map<String, Object> row : Arrays.asList(billed, linked)) {
            row.put("createorg", Collections.singletonMap("number", "R"));
        }
        List<String> cancelled = TestData.open("bd_supplier", null).importData(Arrays.asList(billed, linked)).getCancelMessages();
        assertEquals(Arrays.asList("0,0: 请录入供应商内码或者录入供应商编码和供应商创建组织。", "1,0: 请录入供应商内码或者录入供应商编码和供应商创建组织。"), cancelled);
    }

    @Test
    public void fieldRulesFollowTheNameTypeAndInternalCompanyFlag() {
        DynamicObject partner = save("bd_bizpartner", "number", "P", "name", "Acme");
        FormView form = TestData.open("bd_customer", null);
        // Typing a name picks the business partner with that name, and a new name picks the new
        // match.
        form.getModel().setValue("name", "Acme");
        assertEquals(partner.getPkValue(), ((DynamicObject) form.getModel().getValue("bizpartner")).getPkValue());
        DynamicObject renamed = save("bd_bizpartner", "number", "P2", "name", "Nova");
        form.getModel().setValue("name", "Nova");
        assertEquals(renamed.getPkValue(), ((DynamicObject) form.getModel().getValue("bizpartner")).getPkValue());
        // The partner is now chosen by hand. No partner is named "Acme Two", so the rename leaves
        // the choice as it is.
        form.getModel().setValue("bizpartner", partner.getPkValue());
        form.getModel().setValue("name", "Acme Two");
        assertEquals(partner.getPkValue(), ((DynamicObject) form.getModel().getValue("bizpartner")).getPkValue());

        // Ticking the checkbox unlocks the internal company.
        form.getModel().setValue("chkisinternalcompany", true);
        assertTrue(form.isEnable("internal_company"));
        form.getModel().setValue("internal_company", root.getPkValue());
        // Type "4" clears both the checkbox and the internal company and locks the checkbox. Type
        // "1" unlocks it again.
        form.getModel().setValue("type", "4");
        assertEquals(Boolean.FALSE, form.getModel().getValue("chkisinternalcompany"));
        assertNull(form.getModel().getValue("internal_company"));
        assertFalse(form.isEnable("chkisinternalcompany"));
        form.getModel().setValue("type", "1");
        assertTrue(form.isEnable("chkisinternalcompany"));

        // On the supplier, an employee set under type "4" is cleared when the type changes to "1".
        FormView supplier = TestData.open("bd_supplier", null);
        supplier.getModel().setValue("type", "4");
        supplier.getModel().setValue("employee", save("bos_user", "number", "U").getPkValue());
        supplier.getModel().setValue("type", "1");
        assertNull(supplier.getModel().getValue("employee"));
    }

    @Test
    public void contactsAreMarkedDeletedOnAStoredRecordAndRemovedOnANewOne() {
        // On a stored record, deleting row 0 keeps the row but marks it deleted and invalid. Row 1
        // is untouched.
        FormView stored = TestData.open("bd_customer", customer.getPkValue());
        linkman(stored, false);
        DynamicObject kept = linkman(stored, false);
        ((EntryGrid) stored.getControl("entry_linkman")).selectRows(0);
        stored.invokeOperation("deleteentry_linkman");
        DynamicObjectCollection rows = stored.getModel().getEntryEntity("entry_linkman");
        assertTrue(rows.get(0).getBoolean("deleteidentity"));
        assertTrue(rows.get(0).getBoolean("invalid"));
        assertFalse(kept.getBoolean("deleteidentity"));
        ((Tab) stored.getControl("tabap")).selectTab("tabpageap_linkman");
        // When the contact tab is selected, the row marked deleted is hidden.
        assertEquals(Collections.singleton(0), ((EntryGrid) stored.getControl("entry_linkman")).getHiddenRows());

        // On a new record, the selected rows 0 and 2 are removed outright, leaving only the middle
        // row.
        FormView created = TestData.open("bd_customer", null);
        linkman(created, false);
        DynamicObject remaining = linkman(created, false);
        linkman(created, false);
        ((EntryGrid) created.getControl("entry_linkman")).selectRows(0, 2);
        created.invokeOperation("deleteentry_linkman");
        assertEquals(Collections.singletonList(remaining), new ArrayList<>(created.getModel().getEntryEntity("entry_linkman")));

        // After saving, the record counts as stored and its checkbox locks. The
        // changeinternal_company operation unlocks the internal company and ticks the checkbox.
        created.getModel().setValue("name", "New");
        created.invokeOperation("save");
        assertFalse(created.isEnable("chkisinternalcompany"));
        created.invokeOperation("changeinternal_company");
        assertTrue(created.isEnable("internal_company"));
        assertEquals(Boolean.TRUE, created.getModel().getValue("chkisinternalcompany"));
    }
}
