/*
 * Tests actions of the customer and supplier lists: batch grouping, batch update, business partner
 * change, supplier group import and export. setUp clears the store, builds root and child
 * organisations with both entities, adds the customer group tree, sets user 7 with the root as
 * login organisation, and saves customers C1 and C2 in the root. The partner-change tests register
 * a SuppChangeBizpartnerService through PluginProxy to decide which suppliers may change, and
 * tearDown clears that registration so it does not reach later tests. Results are read from
 * notifications, shown forms and reloaded records.
 */
package kd.bd.master.list;

import static kd.bd.master.TestData.id;
import static kd.bd.master.TestData.lastShown;
import static kd.bd.master.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bd.master.TestData;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.sdk.bd.basedata.service.SuppChangeBizpartnerService;

/** The customer and supplier lists: batch grouping, batch update, business partner change, export. */
public class MasterDataListTest {
    /**
     * Key under which PluginProxy holds the supplier partner-change check used by these tests.
     */
    private static final String EXTENSION = "SYS_BASEDATA_UPDATEBIZPARTNRT_CHECK";
    private DynamicObject root;
    private DynamicObject child;
    private DynamicObject first;
    private DynamicObject second;

    @Before
    public void setUp() {
        DataStore.clear();
        DynamicObject[] orgs = TestData.orgPath("bd_customer", "bd_supplier");
        root = orgs[0];
        child = orgs[1];
        TestData.customerGroups(root, child);
        RequestContext.get().setUserId("7");
        RequestContext.get().setOrgId(id(root));
        first = save("bd_customer", "number", "C1", "createorg", root);
        second = save("bd_customer", "number", "C2", "createorg", root);
    }

    @After
    public void tearDown() {
        PluginProxy.register(EXTENSION, null);
    }

    /**
     * Opens the list and selects the given record ids in its bill list.
     */
    private static ListView open(String entity, Object... selected) {
        ListView list = TestData.openList(new ListShowParameter(), entity);
        ((BillList) list.getControl("billlistap")).select(selected);
        return list;
    }

    private static void click(ListView list, String item) {
        ((Toolbar) list.getControl("toolbarap")).clickItem(item, null);
    }


    /**
     * Batch grouping is checked step by step: selection, one creating organisation, the modify
     * permission, creating organisation equal to the business organisation; then the picker opens.
     */
    @Test
    public void batchGroupingOpensThePickerForRecordsOfTheListsOrganisation() {
        ListView list = open("bd_customer");
        click(list, "btn_batchgroup");
        // Nothing selected gives the first tip.
        assertEquals("tip: 请选择要执行的数据。", list.getNotifications().get(0));

        DynamicObject ofChild = save("bd_customer", "number", "C3", "createorg", child);
        ((BillList) list.getControl("billlistap")).select(first.getPkValue(), ofChild.getPkValue());
        click(list, "btn_batchgroup");
        // Records of the root and the child organisation together are refused.
        assertEquals("tip: 所选数据的创建组织必须保持一致。", list.getNotifications().get(1));

        ((BillList) list.getControl("billlistap")).select(first.getPkValue(), second.getPkValue());
        click(list, "btn_batchgroup");
        // Both records belong to the root, but the user has no permission in the list's
        // organisation yet.
        assertEquals("tip: 您没有当前业务组织的“修改”权限。", list.getNotifications().get(2));

        // With a grant in the child organisation and createOrg switched to it, the permission
        // passes but the records belong to the root, so the organisation mismatch tip follows.
        save("perm_userperm", "user", 7L, "org", child.getPkValue(), "entity", "bd_customer", "permitem", "4715a0df000000ac");
        list.getPageCache().put("createOrg", String.valueOf(id(child)));
        click(list, "btn_batchgroup");
        assertEquals("tip: 所选数据的创建组织和业务组织必须保持一致。", list.getNotifications().get(3));

        // Granting in the root and switching createOrg back lets the grouping picker open.
        save("perm_userperm", "user", 7L, "org", root.getPkValue(), "entity", "bd_customer", "permitem", "4715a0df000000ac");
        list.getPageCache().put("createOrg", String.valueOf(id(root)));
        click(list, "btn_batchgroup");
        FormShowParameter picker = list.getShownForms().get(0);
        assertEquals("bd_grouptree", picker.getFormId());
        // The picker gets the selected ids, compared as sets so order does not matter, plus the
        // organisation and the standard chosen in the list.
        assertEquals(new HashSet<Object>(Arrays.asList(first.getPkValue(), second.getPkValue())),
                new HashSet<Object>((List<?>) picker.getCustomParam("dataIds")));
        assertEquals(String.valueOf(id(root)), picker.getCustomParam("createOrg"));
        assertEquals(list.getModel().getValue("cmbstandardlst"), picker.getCustomParam("standard"));
        assertFalse(FormView.find(picker.getPageId()).isClosed());
    }

    @Test
    public void batchUpdateWritesTheChosenValueToTheSelectedRecords() {
        // S is enabled and X disabled, so only S should be offered in the value F7.
        DynamicObject status = save("bd_customerstatus", "number", "S", "name", "S", "enable", "1");
        save("bd_customerstatus", "number", "X", "name", "X", "enable", "0");
        ListView list = open("bd_customer", first.getPkValue());
        click(list, "bar_batchupdate");
        FormView dialog = lastShown(list);
        // For customers only the customer field combo is shown; createorg is not offered as an
        // updatable field.
        assertTrue(dialog.isVisible("customercombofield"));
        assertFalse(dialog.isVisible("suppliercombofield"));
        List<String> fields = TestData.values(((ComboEdit) dialog.getControl("customercombofield")).getComboItems());
        assertTrue(fields.containsAll(Arrays.asList("customerstatus", "type", "bizpartner")));
        assertFalse(fields.contains("createorg"));

        // Choosing type shows a value combo with four items.
        dialog.getModel().setValue("customercombofield", "type");
        assertTrue(dialog.isVisible("updatevaluecombo"));
        assertEquals(4, ((ComboEdit) dialog.getControl("updatevaluecombo")).getComboItems().size());

        // Choosing customerstatus swaps the value combo for a basedata F7.
        dialog.getModel().setValue("customercombofield", "customerstatus");
        assertTrue(dialog.isVisible("updatevaluef7"));
        assertFalse(dialog.isVisible("updatevaluecombo"));
        // An empty fuzzy search returns only the enabled status.
        assertEquals(Collections.singletonList(status.getPkValue()),
                TestData.ids(((BasedataEdit) dialog.getControl("updatevaluef7")).fuzzySearch("")));
        ((BasedataEdit) dialog.getControl("updatevaluef7")).click();
        ((ListView) lastShown(dialog)).pick(status.getPkValue());
        ((Button) dialog.getControl("btnok")).click();

        // Only the selected C1 is updated; C2 keeps 0, and the success message counts one record.
        assertEquals(id(status), DataStore.load("bd_customer", first.getPkValue()).getLong("customerstatus"));
        assertEquals(0L, DataStore.load("bd_customer", second.getPkValue()).getLong("customerstatus"));
        assertTrue(list.getNotifications().contains("success: 批量修改成功，共修改了1条数据。"));
        assertTrue(dialog.isClosed());
    }

    @Test
    public void theChosenBusinessPartnerIsWrittenToTheSelectedCustomers() {
        DynamicObject partner = save("bd_bizpartner", "number", "P", "name", "P");
        ListView list = open("bd_customer", first.getPkValue(), second.getPkValue());
        // The operation opens a bd_business partner picker; picking writes the partner to both
        // selected customers.
        list.invokeOperation("changebizpartner");
        ListView picker = (ListView) lastShown(list);
        assertEquals("bd_bizpartner", ((ListShowParameter) picker.getFormShowParameter()).getBillFormId());
        picker.pick(partner.getPkValue());

        assertEquals(id(partner), DataStore.load("bd_customer", first.getPkValue()).getLong("bizpartner"));
        assertEquals(id(partner), DataStore.load("bd_customer", second.getPkValue()).getLong("bizpartner"));
        assertEquals("success: 客户修改商务伙伴成功。", list.getNotifications().get(0));
    }

    private static DynamicObject supplier(String number, DynamicObject org) {
        return save("bd_supplier", "number", number, "createorg", org);
    }

    /**
     * Registers a check whose checkSrmDataReference returns the given set whatever suppliers are
     * passed in.
     */
    private static void allowOnly(Set<Long> allowed) {
        PluginProxy.register(EXTENSION, new SuppChangeBizpartnerService() {
            @Override
            public Set<Long> checkSrmDataReference(Map<Long, Long> suppliers) {
                return allowed;
            }
        });
    }

    /**
     * Suppliers whose ids the check returns change partner; with no check registered every
     * selected supplier changes.
     */
    @Test
    public void suppliersChangeTheirPartnerOnlyWhereTheExtensionAllows() {
        DynamicObject partner = save("bd_bizpartner", "number", "P", "name", "P");
        DynamicObject kept = supplier("S1", root);
        DynamicObject changed = supplier("S2", root);
        ListView list = open("bd_supplier", kept.getPkValue(), changed.getPkValue());

        // An empty set fails every supplier, giving an error notification.
        allowOnly(Collections.emptySet());
        list.invokeOperation("changebizpartner");
        ((ListView) lastShown(list)).pick(partner.getPkValue());
        assertTrue(list.getNotifications().get(0).startsWith("error: 全部商务伙伴修改失败"));

        // The earlier registration is cleared before the next one is made.
        PluginProxy.register(EXTENSION, null);
        allowOnly(Collections.singleton((Long) changed.getPkValue()));
        list.invokeOperation("changebizpartner");
        ((ListView) lastShown(list)).pick(partner.getPkValue());
        // With only S2 allowed, the result is a partial success: S1 keeps 0 and S2 gets the
        // partner.
        assertTrue(list.getNotifications().get(1).startsWith("success: 部分商务伙伴修改失败"));
        assertEquals(0L, DataStore.load("bd_supplier", kept.getPkValue()).getLong("bizpartner"));
        assertEquals(id(partner), DataStore.load("bd_supplier", changed.getPkValue()).getLong("bizpartner"));

        // With no check registered, the change succeeds for all, including S1.
        PluginProxy.register(EXTENSION, null);
        list.invokeOperation("changebizpartner");
        ((ListView) lastShown(list)).pick(partner.getPkValue());
        assertEquals("success: 供应商修改商务伙伴成功。", list.getNotifications().get(2));
        assertEquals(id(partner), DataStore.load("bd_supplier", kept.getPkValue()).getLong("bizpartner"));
    }

    @Test
    public void partnerChangeIsRefusedForRecordsOfAnotherOrganisation() {
        // The supplier is created in the child organisation while the login organisation is the
        // root, so the change is refused before any picker opens.
        DynamicObject ofChild = supplier("S3", child);
        ListView list = open("bd_supplier", ofChild.getPkValue());
        list.invokeOperation("changebizpartner");
        assertEquals("tip: 所选数据的创建组织和业务组织必须保持一致。", list.getNotifications().get(0));
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    public void supplierGroupImportOpensTheImportForm() {
        // The group import item opens the import form with bd_suppliergroup as its BillFormId.
        ListView list = open("bd_supplier");
        click(list, "importdatagroup");
        FormShowParameter importer = list.getShownForms().get(0);
        assertEquals("bos_importstart", importer.getFormId());
        assertEquals("bd_suppliergroup", importer.getCustomParam("BillFormId"));
    }

    @Test
    public void exportedCustomersCarryTheirGroupStandardRows() {
        // The standard and group come from the tree saved in setUp.
        DynamicObject standard = DataStore.loadAll("bd_customergroupstandard").get(0);
        DynamicObject group = DataStore.loadAll("bd_customergroup").get(0);
        // A detail row links C1 to that group under the standard.
        save("bd_customergroupdetail", "standard", standard, "group", group, "customer", first, "createorg", root);
        ListView list = open("bd_customer");
        list.invokeOperation("exportlist");

        // C1 is exported with its group row in entry_groupstandard; C2 has no detail row, so its
        // entries are empty.
        DynamicObject exported = list.getExportValues()[0];
        assertEquals(first.getPkValue(), exported.getPkValue());
        assertEquals(id(group), exported.getDynamicObjectCollection("entry_groupstandard").get(0).getLong("groupid"));
        assertTrue(list.getExportValues()[1].getDynamicObjectCollection("entry_groupstandard").isEmpty());
    }
}
