/*
 * Drives the bill operation control form through TestData and the in-memory DataStore. setUp
 * empties the store, saves the test_salebill bill metadata and two base data types (customer and
 * supplier), and opens a new form. Each test then sets model values or clicks buttons and checks
 * enable and visible states, the notifications raised, or the bos_opbizruleset records written on
 * save. Dialogs opened by the form are reached with lastShown and answered through returnFrom,
 * which mirrors what the real dialog returns.
 */
package kd.bd.master;

import static kd.bd.master.TestData.lastShown;
import static kd.bd.master.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

/** The bill operation control form, its condition editor and match-field selector. */
public class BillopcontrolTest {
    /**
     * Rebuilt by setUp before each test, so no test sees another's records or form state.
     */
    private DynamicObject bill;
    private DynamicObject customerType;
    private DynamicObject supplierType;
    private FormView view;
    private IDataModel model;

    @Before
    public void setUp() {
        // The store is emptied first, so counts taken from loadAll, such as exactly one saved
        // rule, cover only this test's records.
        DataStore.clear();
        bill = save("bos_formmeta", "number", "test_salebill", "name", "销售单");
        customerType = save("bos_formmeta", "number", "bd_customer", "name", "客户");
        supplierType = save("bos_formmeta", "number", "bd_supplier", "name", "供应商");
        // A null primary key opens the form on a new, unsaved record.
        view = TestData.open("bd_billopcontrol", null);
        model = view.getModel();
    }

    /**
     * Values of the billoperation column's combo items, which are filled once a bill has been
     * chosen.
     */
    private List<String> operations() {
        return TestData.values(((ComboEdit) view.getControl("billoperation")).getComboItems());
    }


    /**
     * The data is set before the close, so it is already there when the parent handles the dialog
     * closing.
     */
    private static void returnFrom(FormView dialog, String data) {
        dialog.returnDataToParent(data);
        dialog.close();
    }

    @Test
    public void choosingTheBillOffersItsEntityOperationsAndAnotherBillResetsTheRows() {
        model.setValue("object", bill);
        // The combo lists the operations of test_salebill in this order.
        assertEquals(Arrays.asList("save", "submit", "audit"), operations());

        // Row 0 gets a base data type, which enables its condition button. A second row is then
        // added, so the reset below can be seen cutting the entry back to one row.
        model.createNewEntryRow("entryentity");
        model.setValue("basedatatype", customerType, 0);
        assertTrue(view.isEnable("condition", 0));
        model.createNewEntryRow("entryentity");
        model.setValue("object", save("bos_formmeta", "number", "bd_applicationmaterials"));
        assertEquals(1, model.getEntryRowCount("entryentity"));
        assertTrue(view.isEnable("billoperation", 0));
        // After the bill changes, row 0 is a fresh row: its operation can be chosen again, and the
        // condition stays locked because no type is set yet.
        assertFalse(view.isEnable("condition", 0));
    }

    @Test
    public void theBaseDataTypeSetsTheStatusFieldAndWhitelists() {
        model.setValue("object", bill);
        model.createNewEntryRow("entryentity");
        model.setValue("basedatatype", customerType);
        assertEquals("客户状态", model.getValue("statusfield"));
        assertTrue(view.isEnable("cuswhitelist", 0));
        assertFalse(view.isEnable("supwhitelist", 0));

        // A match field is set for the customer type so the test can show that switching the type
        // clears it.
        model.setValue("matachname", "客户");
        model.setValue("matachfiled", "customer");
        model.setValue("basedatatype", supplierType);
        assertEquals("供应商状态", model.getValue("statusfield"));
        assertTrue(view.isEnable("supwhitelist", 0));
        assertFalse(view.isEnable("cuswhitelist", 0));
        assertNull(model.getValue("matachfiled"));
    }

    @Test
    public void loadingARecordLocksByPresetAndRowType() {
        // saveControl stores two rows. The record is then marked preset and given a third, empty
        // row. Row 0 is a customer row, so its supplier whitelist is locked. Row 2 has no base
        // data type, so its condition is locked while its operation stays open.
        DynamicObject record = DataStore.load("bd_billopcontrol", saveControl().getPkValue());
        record.set("ispreset", true);
        record.getDynamicObjectCollection("entryentity").addNew();
        DataStore.save(record);
        FormView loaded = TestData.open("bd_billopcontrol", record.getPkValue());
        assertFalse(loaded.isEnable("object"));
        assertTrue(loaded.isEnable("condition", 0));
        assertFalse(loaded.isEnable("supwhitelist", 0));
        assertFalse(loaded.isEnable("condition", 2));
        assertFalse(loaded.isEnable("statusfield", 0));
        assertTrue(loaded.isEnable("billoperation", 2));
    }

    @Test
    public void theConditionEditorShowsOnlyTheBillsHeaderFieldsAndStoresTheCondition() {
        // The row exists but no bill is chosen, so clicking the condition button only raises a
        // tip.
        model.createNewEntryRow("entryentity");
        ((Button) view.getControl("condition")).click();
        assertEquals("tip: 请先选择业务单据。", view.getNotifications().get(0));

        model.setValue("object", bill);
        ((Button) view.getControl("condition")).click();
        // lastShown returns the form most recently shown from view; here that is the condition
        // editor.
        FormView editor = lastShown(view);
        assertFalse(editor.isVisible("tabpageap_expression"));
        FilterGrid grid = editor.getControl("ffiltergrid");
        assertEquals("test_salebill", grid.getEntityNumber());
        List<Object> fields = new ArrayList<>();
        for (Map<String, Object> column : grid.getFilterColumns()) {
            fields.add(column.get("fieldName"));
        }
        // Header field customer is offered with its number and createorg, and so is asstact.
        // Material, the customer's addnumber, and the second-level createorg.number are not
        // offered.
        assertTrue(fields.containsAll(Arrays.asList("customer", "customer.number", "customer.createorg", "asstact")));
        for (String dropped : new String[] {"material", "customer.addnumber", "customer.createorg.number"}) {
            assertFalse(dropped, fields.contains(dropped));
        }

        // Each copy is 10 characters, so the text is 300 characters long. The condition keeps the
        // first 246 and adds "...", for 249 characters. conditionjson_tag keeps the whole JSON.
        String text = String.join("", Collections.nCopies(30, "客户状态 = 冻结;"));
        String json = "{\"exprTran\":\"" + text + "\"}";
        returnFrom(editor, json);
        assertEquals(text.substring(0, 246) + "...", model.getValue("condition"));
        assertEquals(json, model.getValue("conditionjson_tag"));

        // Clearing the condition also clears both stored JSON values.
        model.setValue("condition", null);
        assertNull(model.getValue("conditionjson"));
        assertNull(model.getValue("conditionjson_tag"));
    }

    /**
     * Answers the field selector with a one-element JSON list whose id and text are the given
     * field. It returns the match field as it stands afterwards, which is unchanged when the
     * choice is rejected.
     */
    private String pickField(String id) {
        ((Button) view.getControl("matachname")).click();
        returnFrom(lastShown(view), "[{\"id\":\"" + id + "\",\"text\":\"" + id + "\"}]");
        return (String) model.getValue("matachfiled");
    }

    @Test
    public void onlyAFieldOfTheRowsTypeIsTakenAsTheMatchField() {
        model.setValue("object", bill);
        model.createNewEntryRow("entryentity");
        ((Button) view.getControl("matachname")).click();
        assertEquals("tip: 请先选择基础资料类型。", view.getNotifications().get(0));

        // With the type set, customer and asstact are taken as they are. A sub-entry field is
        // stored with its full entry path.
        model.setValue("basedatatype", customerType);
        assertEquals("customer", pickField("customer"));
        assertEquals("asstact", pickField("asstact"));
        assertEquals("billentry.subentryentity.receiver", pickField("subentryentity.receiver"));
        // Supplier and payee do not match the customer type. They are rejected with an error and
        // leave the previous value in place. Notifications 1 and 2 hold these errors, because
        // index 0 is the earlier tip.
        assertEquals("billentry.subentryentity.receiver", pickField("supplier"));
        assertEquals("error: 基础资料类型与单据匹配字段类型不一致，请重新选择。", view.getNotifications().get(1));
        assertEquals("billentry.subentryentity.receiver", pickField("payee"));
        assertEquals("error: 基础资料类型与单据匹配字段类型不一致，请重新选择。", view.getNotifications().get(2));
    }

    /**
     * Row 0 is a customer row with operation submit and match field customer. Row 1 is a supplier
     * row with no operation. The save must succeed for the returned entity to have a key.
     */
    private DynamicObject saveControl() {
        model.setValue("object", bill);
        model.createNewEntryRow("entryentity");
        model.setValue("basedatatype", customerType);
        model.setValue("billoperation", "submit");
        model.setValue("matachfiled", "customer");
        model.createNewEntryRow("entryentity");
        model.setValue("basedatatype", supplierType);
        assertTrue(view.invokeOperation("save").isSuccess());
        return model.getDataEntity();
    }

    @Test
    public void savingRegistersARulePerOperationRow() {
        DynamicObject record = saveControl();
        List<DynamicObject> rules = DataStore.loadAll("bos_opbizruleset");
        // Only row 0 has an operation, so one rule is written, and it carries the bill, operation,
        // type and match field.
        assertEquals(1, rules.size());
        assertEquals("test_salebill", rules.get(0).getString("entitynumber"));
        assertEquals("submit", rules.get(0).getString("operationkey"));
        assertEquals("bd_customer", rules.get(0).getString("basedatatype"));
        assertEquals("customer", rules.get(0).getString("matchfield"));

        // Giving row 1 an operation and saving again adds a second rule. That rule points back to
        // this control record through source.
        model.setValue("billoperation", "audit", 1);
        view.invokeOperation("save");
        rules = DataStore.loadAll("bos_opbizruleset");
        assertEquals(2, rules.size());
        assertEquals(record.getPkValue(), rules.get(1).get("source"));
    }
}
