/*
 * Tests the material batch-copy bill and its list as a user with permission on the root and the
 * child, working in the child. The list's organisation filter column decides which bills show and
 * which organisation a new bill takes; bills are created from the list so they inherit that
 * choice. On the bill, the template material is derived from unit, type and group and clears when
 * they change; the proposer sets the department; and toolbar items copy rows and open the property
 * list. Saving, copying and submitting are checked against template status and the
 * control-strategy model.
 */
package kd.bd.master.bill;

import static kd.bd.master.TestData.customFilter;
import static kd.bd.master.TestData.id;
import static kd.bd.master.TestData.lastShown;
import static kd.bd.master.TestData.save;
import static kd.bd.master.TestData.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bd.master.TestData;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The material batch-copy bill and its list. */
public class MaterialReleaseBillTest {
    private DynamicObject root;
    private DynamicObject child;
    private DynamicObject unit;
    private DynamicObject group;
    private DynamicObject template;

    @Before
    public void setUp() {
        DataStore.clear();
        DynamicObject[] orgs = TestData.orgPath("bd_applicationmaterials", "bd_material");
        root = orgs[0];
        child = orgs[1];
        // User 7 in the child organisation, which the list takes as its default.
        RequestContext.get().setUserId("7");
        RequestContext.get().setOrgId(id(child));
        // The same permission on both organisations, so the filter column offers the root and the
        // child but not O.
        save("perm_userperm", "user", 7L, "org", root.getPkValue(), "entity", "bd_applicationmaterials", "permitem", "47150e89000000ac");
        save("perm_userperm", "user", 7L, "org", child.getPkValue(), "entity", "bd_applicationmaterials", "permitem", "47150e89000000ac");
        unit = save("bd_measureunits", "number", "kg", "name", "kg");
        group = save("bd_materialgroup", "number", "G", "name", "G");
        // The audited template that a bill row with unit kg, type 1 and group G resolves to.
        template = save("bd_material", "number", "T", "status", "C", "ctrlstrategy", "5", "baseunit", unit, "materialtype", "1", "group", group);
    }

    private static ListView openList() {
        // Each call opens a fresh list, so filter defaults come from the current context and the
        // store.
        return TestData.openList(new ListShowParameter(), "bd_applicationmaterials");
    }


    @Test
    public void theListShowsTheBillsOfTheChosenPermittedOrganisation() {
        DynamicObject ofRoot = save("bd_applicationmaterials", "billno", "B1", "createorg", root);
        DynamicObject ofChild = save("bd_applicationmaterials", "billno", "B2", "createorg", child);
        ListView list = openList();

        CommonFilterColumn column = (CommonFilterColumn) list.getFilterColumns().get(0);
        // The organisation column is required, offers the two permitted organisations and defaults
        // to the current one, the child.
        assertEquals("useorg.id", column.getFieldName());
        assertTrue(column.isMustInput());
        assertEquals(Arrays.asList(String.valueOf(id(root)), String.valueOf(id(child))), values(column.getComboItems()));
        assertEquals(String.valueOf(id(child)), column.getDefaultValue());
        assertEquals(Collections.singletonList(ofChild.getPkValue()), TestData.ids(list.getListData()));

        // Searching the root shows only B1, stores the root as createOrg in the page cache and
        // moves the default to the root.
        list.search(customFilter("useorg.id", id(root)));
        assertEquals(Collections.singletonList(ofRoot.getPkValue()), TestData.ids(list.getListData()));
        assertEquals(String.valueOf(id(root)), list.getPageCache().get("createOrg"));
        assertEquals(String.valueOf(id(root)), column.getDefaultValue());

        // An empty organisation value shows no bills.
        list.search(customFilter("useorg.id", ""));
        assertTrue(list.getListData().isEmpty());
    }

    @Test
    public void theOrganisationColumnOffersOnlyOrganisationsOfTheMaterialsFunction() {
        DynamicObject strategy = DataStore.find("bd_ctrlstrategy", new QFilter[] {new QFilter("entity", "=", "bd_material")}, null).get(0);
        // Limits the material organisations to business function 05, which maps to the isinventory
        // property.
        strategy.set("useorgfunc", "05");
        DataStore.save(strategy);
        save("bos_org_bizfunc", "number", "05", "property", "isinventory");
        root.set("isinventory", true);
        DataStore.save(root);
        CommonFilterColumn column = (CommonFilterColumn) openList().getFilterColumns().get(0);
        assertEquals(1, column.getComboItems().size());
        // Only the root carries that property, so it is the single item and becomes the default
        // though the current organisation is the child.
        assertEquals(String.valueOf(id(root)), column.getDefaultValue());
    }

    private FormView newBill() {
        ListView list = openList();
        // The new operation opens the bill, so it takes the list's organisation.
        list.invokeOperation("new");
        return lastShown(list);
    }

    @Test
    public void aNewBillTakesTheListsOrganisationAndToday() {
        IDataModel model = newBill().getModel();
        // The list defaulted to the child, so the bill's creating organisation is the child and a
        // filing date is set.
        assertEquals(id(child), ((DynamicObject) model.getValue("createorg")).getLong("id"));
        assertNotNull(model.getValue("filingdate"));
    }

    @Test
    public void theTemplateIsLookedUpOnceUnitTypeAndGroupAreSet() {
        FormView bill = newBill();
        IDataModel model = bill.getModel();
        model.setValue("ctrlstrategy", "5");
        int row = model.createNewEntryRow("billentry");
        // The template cell stays disabled until a template is found.
        assertFalse(bill.isEnable("templatematerial", row));
        model.setValue("baseunit", unit, row);
        model.setValue("materialtype", "1", row);
        // Unit and type alone don't resolve a template; setting the group finds T, marks the row
        // as a template row and enables the cell.
        assertNull(model.getValue("templatematerial", row));
        model.setValue("group", group, row);
        assertEquals(template.getPkValue(), ((DynamicObject) model.getValue("templatematerial", row)).getPkValue());
        assertTrue((Boolean) model.getValue("istempmaterial", row));
        assertTrue(bill.isEnable("templatematerial", row));

        // T2 is unaudited and T3 has type 2; all three are then classified in group G under the
        // given standard.
        DynamicObject draft = save("bd_material", "number", "T2", "status", "A", "ctrlstrategy", "5", "materialtype", "1");
        DynamicObject other = save("bd_material", "number", "T3", "status", "C", "ctrlstrategy", "5", "materialtype", "2");
        for (DynamicObject material : new DynamicObject[] {template, draft, other}) {
            TestData.classify(material, 730148448254487552L, group.getPkValue(), root.getPkValue());
        }
        BasedataEdit edit = bill.getControl("templatematerial");
        // The lookup offers only audited materials of the row's type, so T alone.
        assertEquals(Collections.singletonList(template.getPkValue()), TestData.ids(edit.fuzzySearch("")));
        // Clearing the unit drops the template and its flag.
        model.setValue("baseunit", null, row);
        assertNull(model.getValue("templatematerial", row));
        assertFalse((Boolean) model.getValue("istempmaterial", row));
        model.setValue("materialtype", "2", row);
        // With type 2 the lookup offers T3.
        assertEquals(Collections.singletonList(other.getPkValue()), TestData.ids(edit.fuzzySearch("")));
    }

    @Test
    public void theProposerSetsTheDepartmentAndLimitsItsLookup() {
        DynamicObject dept = save("bos_adminorg", "number", "D", "name", "D");
        save("bos_adminorg", "number", "E", "name", "E");
        // The user's first entry row has no department and the second has D.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", "U");
        user.getDynamicObjectCollection("entryentity").addNew();
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", dept);
        SaveServiceHelper.save(new DynamicObject[] {user});
        DynamicObject loner = save("bos_user", "number", "L", "name", "L");
        FormView bill = newBill();
        bill.getModel().setValue("proposer", user);
        // The proposer's department fills the org field, and its lookup offers only that
        // department, not E.
        assertEquals(dept.getPkValue(), ((DynamicObject) bill.getModel().getValue("org")).getPkValue());
        assertEquals(Collections.singletonList(dept.getPkValue()), TestData.ids(((BasedataEdit) bill.getControl("org")).fuzzySearch("")));

        // A user with no entry rows clears the org field and leaves its lookup empty.
        bill.getModel().setValue("proposer", loner);
        assertNull(bill.getModel().getValue("org"));
        assertTrue(((BasedataEdit) bill.getControl("org")).fuzzySearch("").isEmpty());
    }

    /**
     * Clicks an item of the entry toolbar, with no operation key.
     */
    private static void clickItem(FormView bill, String item) {
        ((Toolbar) bill.getControl("advcontoolbarap")).clickItem(item, null);
    }

    @Test
    public void copyLineAppendsCopiesOfOneTemplateRow() {
        FormView bill = newBill();
        IDataModel model = bill.getModel();
        model.createNewEntryRow("billentry");
        model.createNewEntryRow("billentry");
        EntryGrid grid = bill.getControl("billentry");
        // Copying needs a selected row; a selected row without a template gets a different tip.
        clickItem(bill, "copyline");
        assertEquals("tip: 请选择一条数据。", bill.getNotifications().get(0));
        grid.selectRows(0);
        clickItem(bill, "copyline");
        assertEquals("tip: 非模版物料，不允许做关联复制行操作。", bill.getNotifications().get(1));

        model.setValue("baseunit", unit, 0);
        model.setValue("materialtype", "1", 0);
        model.setValue("templatematerial", template, 0);
        // Confirming the dialog without entering a count leaves the entry at two rows.
        clickItem(bill, "copyline");
        ((Button) lastShown(bill).getControl("btnok")).click();
        assertEquals(2, model.getEntryRowCount("billentry"));
        clickItem(bill, "copyline");
        FormView dialog = lastShown(bill);
        // A count of 2 appends two rows after the existing two.
        dialog.getModel().setValue("integerfield", 2);
        ((Button) dialog.getControl("btnok")).click();

        DynamicObjectCollection rows = model.getEntryEntity("billentry");
        assertEquals(4, rows.size());
        // The copies keep unit, type and template but aren't marked as template rows.
        for (DynamicObject copy : rows.subList(2, 4)) {
            assertEquals(id(unit), copy.getLong("baseunit"));
            assertEquals("1", copy.getString("materialtype"));
            assertEquals(id(template), copy.getLong("templatematerial"));
            assertFalse(copy.getBoolean("istempmaterial"));
        }
    }

    @Test
    public void aCopiedBillDropsUnauditedTemplatesAndModelNumbers() {
        // An unaudited material set as the second row's template.
        DynamicObject draft = save("bd_material", "number", "T2", "status", "A");
        FormView bill = newBill();
        IDataModel model = bill.getModel();
        model.setValue("ctrlstrategy", "5");
        for (DynamicObject material : new DynamicObject[] {template, draft}) {
            int row = model.createNewEntryRow("billentry");
            model.setValue("templatematerial", material, row);
            model.setValue("modelnum", "N", row);
        }
        assertTrue(bill.invokeOperation("save").isSuccess());
        // The copy keeps the audited template T, drops the unaudited one and clears the model
        // number.
        bill.invokeOperation("copy");
        DynamicObjectCollection rows = lastShown(bill).getModel().getEntryEntity("billentry");
        assertEquals(id(template), rows.get(0).getLong("templatematerial"));
        assertNull(rows.get(1).get("templatematerial"));
        assertNull(rows.get(0).get("modelnum"));
    }

    @Test
    public void propertyConfigOpensItsList() {
        FormView bill = newBill();
        clickItem(bill, "configproperties");
        // The property item opens the property-configuration list as the first shown form.
        assertEquals("bd_propertiesconfig", ((ListShowParameter) bill.getShownForms().get(0)).getBillFormId());
    }

    @Test
    public void saveIsRefusedUnderTheNewControlModel() {
        // A material strategy record with the new model flag set makes the bill refuse to submit.
        save("bd_ctrlstrategy", "entity", "bd_materialcalinfo", "newmodel", true);
        FormView bill = newBill();
        assertFalse(bill.invokeOperation("submit").isSuccess());
        assertEquals("tip: 物料批量复制单暂不支持新管控策略模型。", bill.getNotifications().get(0));
        // The refusal leaves no bill stored.
        assertTrue(DataStore.loadAll("bd_applicationmaterials").isEmpty());
    }
}
