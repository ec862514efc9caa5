/*
 * Exercises the material edit form. Its business-information tabs (inventory, purchase,
 * calculation, plan) each show a separate record that points at the material through masterid and
 * opens as a child page whose page id the form caches under the tab key. The syncbizinfo bill
 * parameter makes the material's operations run on those records as well. The form's unit entry,
 * classification entry and field rules are checked too. setUp signs in user 7 at root and saves
 * the kg and g units and material M1 based on kg with inventory and purchase enabled. grant, info
 * and syncParameter seed permissions, information records and the bill parameter, while child and
 * tabItem reach a tab's page and click its items.
 */
package kd.bd.master;

import static kd.bd.master.TestData.id;
import static kd.bd.master.TestData.ids;
import static kd.bd.master.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;

/** The material edit form with its business-information tabs. */
public class MaterialFormTest {
    private DynamicObject root;
    private DynamicObject kg;
    private DynamicObject gram;
    private DynamicObject material;

    @Before
    public void setUp() {
        DataStore.clear();
        root = TestData.orgPath("bd_material")[0];
        // User 7 is the user grant() writes permission rows for.
        RequestContext.get().setUserId("7");
        RequestContext.get().setOrgId(id(root));
        // kg, precision 2, is M1's base unit; g, precision 3, is used as an auxiliary unit in
        // several tests.
        kg = save("bd_measureunits", "number", "kg", "name", "kg", "precision", 2, "enable", "1");
        gram = save("bd_measureunits", "number", "g", "name", "g", "precision", 3, "enable", "1");
        // Status A is the starting state; a successful submit in these tests moves records to B.
        material = save("bd_material", "number", "M1", "name", "M1", "createorg", root, "useorg", root, "baseunit", kg,
                "enableinv", true, "enablepur", true, "status", "A");
    }

    /**
     * One perm_userperm row gives user 7 the permission item on the entity within the
     * organisation; each call adds a row, so grants accumulate within a test.
     */
    private static void grant(String entity, String permItem, DynamicObject org) {
        save("perm_userperm", "user", 7L, "org", org.getPkValue(), "entity", entity, "permitem", permItem);
    }

    /**
     * Saves an information record for the material currently in the field, created by root with
     * the given status, then applies the name/value pairs and saves again. nameValues must
     * alternate String names and values, and reassigning material makes later calls attach to the
     * new material.
     */
    private DynamicObject info(String entity, String status, Object... nameValues) {
        DynamicObject info = save(entity, "masterid", material, "createorg", root, "showcreateorg", root, "status", status);
        for (int i = 0; i < nameValues.length; i += 2) {
            info.set((String) nameValues[i], nameValues[i + 1]);
        }
        return DataStore.save(info);
    }

    /**
     * Each call saves a new parameter row for bd_material; one test overwrites the row by reusing
     * its id.
     */
    private static void syncParameter(Object value) {
        save("bos_billparameter", "formid", "bd_material", "syncbizinfo", value);
    }

    /**
     * A tab's page is reached through the page id cached under the tab key, which stays empty
     * until the tab is opened unless sync loads it.
     */
    private static FormView child(FormView form, String tab) {
        return FormView.find(form.getPageCache().get(tab));
    }

    private static void tabItem(FormView form, String page, String operation) {
        ((Tab) form.getControl("tabap")).clickItem(page, operation);
    }

    @Test
    public void aBusinessTabOpensItsInformationForTheUseOrganisation() {
        // A new material with no information record keeps the inventory tab hidden.
        assertFalse(TestData.open("bd_material", null).isVisible("inventoryinfo"));
        DynamicObject inventory = info("bd_materialinventoryinfo", "B");
        // With an inventory record and this grant the inventory tab shows, while the sales tab,
        // with neither, stays hidden.
        grant("bd_materialinventoryinfo", "4715a0df000000ac", root);
        FormView form = TestData.open("bd_material", material.getPkValue());
        assertTrue(form.isVisible("inventoryinfo"));
        assertFalse(form.isVisible("salinfo"));
        // Child pages open lazily: nothing is cached for the tab until it is selected.
        assertNull(form.getPageCache().get("inventoryinfo"));

        ((Tab) form.getControl("tabap")).selectTab("inventoryinfo");
        FormView child = child(form, "inventoryinfo");
        assertEquals(inventory.getPkValue(), child.getModel().getDataEntity().getPkValue());
        // The existing record opens in EDIT; since it is in B, the audit item is visible and save
        // is hidden.
        assertEquals("EDIT", child.getFormShowParameter().getStatus().name());
        assertTrue(form.isVisible("audit_inventoryinfo"));
        assertFalse(form.isVisible("save_inventoryinfo"));

        DynamicObject view = save("bos_org_viewschema", "number", "17");
        // A control strategy for calculation information with a view schema makes selecting the
        // calculation tab report an error rather than open a page.
        save("bd_ctrlstrategy", "entity", "bd_materialcalinfo", "ctrlview", view);
        ((Tab) form.getControl("tabap")).selectTab("calinfo");
        assertTrue(form.getNotifications().get(0).startsWith("error: 组织无物料核算信息创建权限"));

        // With sync on, opening the material loads the inventory and purchase pages right away,
        // without selecting their tabs.
        syncParameter(true);
        FormView synced = TestData.open("bd_material", material.getPkValue());
        assertNotNull(child(synced, "inventoryinfo"));
        assertNotNull(child(synced, "purchaseinfo"));
    }

    @Test
    public void theMaterialsOperationRunsOnItsTabsAndAFailingTabUndoesTheOthers() {
        // With sync on, submitting M1 also submits its information records, so the material and
        // its inventory record both move from A to B.
        syncParameter(true);
        DynamicObject inventory = info("bd_materialinventoryinfo", "A", "warehouse", save("bd_warehouse", "number", "W"));
        info("bd_materialpurchaseinfo", "A");
        TestData.open("bd_material", material.getPkValue()).invokeOperation("submit");
        assertEquals("B", DataStore.load("bd_material", material.getPkValue()).getString("status"));
        assertEquals("B", DataStore.load("bd_materialinventoryinfo", inventory.getPkValue()).getString("status"));

        // Reassigning material makes info() attach the next records to M2; M2's inventory record
        // has no warehouse.
        material = save("bd_material", "number", "M2", "name", "M2", "createorg", root, "useorg", root, "baseunit", kg,
                "enableinv", true, "enablepur", true, "status", "A");
        DynamicObject purchase = info("bd_materialpurchaseinfo", "A");
        info("bd_materialinventoryinfo", "A");
        FormView form = TestData.open("bd_material", material.getPkValue());
        form.invokeOperation("submit");
        // The missing warehouse fails the submit; the material, the open purchase page and the
        // stored purchase record all remain in A.
        assertEquals("error: 库存：warehouse 不能为空。", form.getNotifications().get(0));
        assertEquals("A", DataStore.load("bd_material", material.getPkValue()).getString("status"));
        assertEquals("A", child(form, "purchaseinfo").getModel().getDataEntity().getString("status"));
        assertEquals("A", DataStore.load("bd_materialpurchaseinfo", purchase.getPkValue()).getString("status"));
    }

    @Test
    public void aNewTabRecordBelongsToTheMaterialAndThePlanTabOpensItsRecord() {
        // Purchase grant only; M1 has no purchase record yet.
        grant("bd_materialpurchaseinfo", "47156aff000000ac", root);
        FormView form = TestData.open("bd_material", material.getPkValue());
        ((Tab) form.getControl("tabap")).selectTab("purchaseinfo");
        // Saving from the purchase tab's toolbar stores a new record whose masterid is M1, and
        // reopening the material loads that same record.
        tabItem(form, "purchaseinfo", "save_purchaseinfo");
        Object saved = child(form, "purchaseinfo").getModel().getDataEntity().getPkValue();
        assertEquals(material.getPkValue(), DataStore.load("bd_materialpurchaseinfo", saved).getDynamicObject("masterid").getPkValue());
        FormView reopened = TestData.open("bd_material", material.getPkValue());
        ((Tab) reopened.getControl("tabap")).selectTab("purchaseinfo");
        assertEquals(saved, child(reopened, "purchaseinfo").getModel().getDataEntity().getPkValue());

        // The plan tab opens the mpdm_materialplan record attached to the material, with no grant
        // made for it.
        DynamicObject plan = info("mpdm_materialplan", "A");
        ((Tab) reopened.getControl("tabap")).selectTab("planinfo");
        assertEquals(plan.getPkValue(), child(reopened, "planinfo").getModel().getDataEntity().getPkValue());
    }

    @Test
    public void aFailingSaveDeletesTheInformationItSavedAndSyncStatesAreRespected() {
        syncParameter(true);
        info("bd_materialinventoryinfo", "A");
        FormView form = TestData.open("bd_material", material.getPkValue());
        // With sync on and only an inventory record, saving the material leaves no purchase record
        // stored.
        form.invokeOperation("save");
        assertTrue(DataStore.loadAll("bd_materialpurchaseinfo").isEmpty());

        FormView created = TestData.open("bd_material", null);
        // A material never saved cannot be submitted while sync is on; the error concerns the sync
        // parameter.
        created.invokeOperation("submit");
        assertTrue(created.getNotifications().get(0).startsWith("error: 当物料与业务信息操作协同参数开启时"));

        // Overwriting the existing parameter row by its id with the value x makes a save fail as
        // invalid before any operation runs.
        save("bos_billparameter", "id", DataStore.loadAll("bos_billparameter").get(0).getPkValue(), "formid", "bd_material", "syncbizinfo", "x");
        FormView broken = TestData.open("bd_material", material.getPkValue());
        broken.invokeOperation("save");
        assertEquals("error: 物料与业务信息操作协同参数值无效：x", broken.getNotifications().get(0));
        assertTrue(broken.getOperations().isEmpty());
    }

    @Test
    public void aTabsToolbarRunsOnThatTabAfterThePermissionCheck() {
        // The inventory record has a warehouse, so only permission can stop its submit.
        info("bd_materialinventoryinfo", "A", "warehouse", save("bd_warehouse", "number", "W"));
        grant("bd_materialinventoryinfo", "4715a0df000000ac", root);
        FormView form = TestData.open("bd_material", material.getPkValue());
        ((Tab) form.getControl("tabap")).selectTab("inventoryinfo");
        tabItem(form, "inventoryinfo", "submit_inventoryinfo");
        // The first grant shows the tab but is not enough to submit, so the tab's submit item is
        // refused with a tip.
        assertEquals("tip: 该用户在当前业务组织下没有提交权限。", form.getNotifications().get(0));

        // A second permission item on the same entity lets the submit go through: the record moves
        // to B, audit shows and submit hides.
        grant("bd_materialinventoryinfo", "804f6478000000ac", root);
        tabItem(form, "inventoryinfo", "submit_inventoryinfo");
        assertEquals("B", child(form, "inventoryinfo").getModel().getDataEntity().getString("status"));
        assertTrue(form.isVisible("audit_inventoryinfo"));
        assertFalse(form.isVisible("submit_inventoryinfo"));

        grant("bd_materialinventoryinfo", "47156aff000000ac", root);
        String before = form.getPageCache().get("inventoryinfo");
        // After a third grant, the new item replaces the child page: the old page id no longer
        // resolves and the new page is in ADDNEW.
        tabItem(form, "inventoryinfo", "new_inventoryinfo");
        assertTrue(FormView.find(before) == null);
        assertEquals("ADDNEW", child(form, "inventoryinfo").getFormShowParameter().getStatus().name());
    }

    @Test
    public void unitsAreRebuiltFromTheStoredUnitsAndAddedFromThePicker() {
        // box, precision 0, is enabled; t is disabled and so is never offered.
        DynamicObject box = save("bd_measureunits", "number", "box", "name", "box", "precision", 0, "enable", "1");
        save("bd_measureunits", "number", "t", "name", "t", "enable", "0");
        // One stored auxiliary unit, g at 1/1000, so the entry is rebuilt with one row whose
        // target unit is the base unit kg.
        save("bd_multimeasureunit", "materialid", material.getPkValue(), "measureunitid", gram, "numerator", 1, "denominator", 1000, "precision", 3);
        // A box-to-kg conversion of 12/1 is what fills a new box row's numerator.
        save("bd_measureunitconv", "srcmuid", box.getPkValue(), "desmuid", kg.getPkValue(), "numerator", 12, "denominator", 1);
        FormView form = TestData.open("bd_material", material.getPkValue());
        assertEquals(id(gram), ((DynamicObject) form.getModel().getValue("measureunitid", 0)).getLong("id"));
        assertEquals(id(kg), ((DynamicObject) form.getModel().getValue("desmuid", 0)).getLong("id"));

        tabItem(form, "tabpage_unitinfo", "btn_addrow");
        ListView picker = (ListView) FormView.find(form.getShownForms().get(0).getPageId());
        // The picker offers the enabled units other than the base unit (g and box), with g
        // preselected because it is already in the entry.
        assertEquals(Arrays.asList(gram.getPkValue(), box.getPkValue()), ids(picker.getListData()));
        assertEquals(Arrays.asList((Object) id(gram)), Arrays.asList(((ListShowParameter) picker.getFormShowParameter()).getSelectedRows()));
        // Picking g and box adds only box, as g already has a row: two rows, with row 1 taking
        // box's precision 0 and numerator 12 from the conversion.
        picker.pick(gram.getPkValue(), box.getPkValue());
        assertEquals(2, form.getModel().getEntryRowCount("entryentity"));
        assertEquals(0, form.getModel().getValue("precision", 1));
        assertEquals(12, form.getModel().getValue("numerator", 1));
        // Saving keeps both rows, and reopening reads box back at row 1.
        form.invokeOperation("save");
        assertEquals(2, form.getModel().getEntryRowCount("entryentity"));
        assertEquals(id(box), ((DynamicObject) TestData.open("bd_material", material.getPkValue()).getModel().getValue("measureunitid", 1)).getLong("id"));

        FormView noBase = TestData.open("bd_material", null);
        // A new material has no base unit, so adding a unit row is refused with a tip.
        tabItem(noBase, "tabpage_unitinfo", "btn_addrow");
        assertEquals("tip: 请先设置基本单位。", noBase.getNotifications().get(0));
    }

    @Test
    public void theClassificationOffersAndSavesMaterialStandards() {
        DynamicObject standard = save("bd_materialgroupstandard", "number", "S", "name", "S", "createorg", root, "enable", "1");
        save("bd_customergroupstandard", "number", "C", "name", "C", "createorg", root, "enable", "1");
        DynamicObject group = save("bd_materialgroup", "number", "G", "name", "G", "standard", standard, "createorg", root, "enable", "1");
        // S2 is saved without createorg or enable, and the customer standard belongs to another
        // entity, so S is the only standard offered.
        save("bd_materialgroup", "number", "G2", "name", "G2", "standard", save("bd_materialgroupstandard", "number", "S2"), "enable", "1");
        FormView form = TestData.open("bd_material", material.getPkValue());
        int row = form.getModel().createNewEntryRow("entry_groupstandard");
        assertEquals(Arrays.asList(standard.getPkValue()), ids(((BasedataEdit) form.getControl("standardid")).fuzzySearch("")));
        form.getModel().setValue("standardid", standard.getPkValue(), row);
        // Once S is chosen, the group lookup offers G only, not G2 under S2.
        assertEquals(Arrays.asList(group.getPkValue()), ids(((BasedataEdit) form.getControl("groupid")).fuzzySearch("")));
        form.getModel().setValue("groupid", group.getPkValue(), row);
        // The tab's save item writes a bd_materialgroupdetail row for G, which reopening reads
        // back into the entry.
        tabItem(form, "tabpageap", "btn_savestandard");
        assertEquals("success: 分类标准保存成功。", form.getNotifications().get(0));
        assertEquals(id(group), DataStore.loadAll("bd_materialgroupdetail").get(0).getLong("group"));
        FormView reopened = TestData.open("bd_material", material.getPkValue());
        assertEquals(id(group), reopened.getModel().getEntryRowEntity("entry_groupstandard", 0).getLong("groupid"));
    }

    @Test
    public void fieldRulesKeepSwitchesUnitsAndProductLevelsConsistent() {
        info("bd_materialpurchaseinfo", "A");
        save("bd_multimeasureunit", "materialid", material.getPkValue(), "measureunitid", gram, "numerator", 1, "denominator", 1000);
        FormView form = TestData.open("bd_material", material.getPkValue());
        // The existing purchase record blocks turning enablepur off: the value reverts to true
        // with a tip.
        form.getModel().setValue("enablepur", false);
        assertEquals(Boolean.TRUE, form.getModel().getValue("enablepur"));
        assertEquals("tip: 当前物料存在对应业务信息，不允许关闭。", form.getNotifications().get(0));

        form.getModel().setValue("auxptyunit", gram.getPkValue());
        // Switching the base unit to g, also set as auxiliary unit, clears auxptyunit, repoints
        // row 0's target unit to g and asks for confirmation.
        form.getModel().setValue("baseunit", gram.getPkValue());
        assertNull(form.getModel().getValue("auxptyunit"));
        assertEquals(id(gram), ((DynamicObject) form.getModel().getValue("desmuid", 0)).getLong("id"));
        assertTrue(form.getNotifications().get(1).startsWith("confirm: 修改基本单位"));

        // Editing a conversion numerator stores a bos_notification about the change.
        form.getModel().setValue("numerator", 2, 0);
        assertTrue(DataStore.loadAll("bos_notification").get(0).getString("content").startsWith("修改基本单位换算系数"));

        // Material type 7 switches inventory off, and the farm-products flag makes the deductible
        // rate visible.
        form.getModel().setValue("materialtype", "7");
        assertEquals(Boolean.FALSE, form.getModel().getValue("enableinv"));
        form.getModel().setValue("farmproducts", true);
        assertTrue(form.isVisible("deductiblerate"));
        form.getModel().setValue("materialtype", "1");
        // For type 1, marking the material as a suite disables the product switch.
        form.getModel().setValue("suite", true);
        assertFalse(form.isEnable("enableproduct"));
        form.getModel().setValue("productseries", save("bd_productseries", "number", "PS").getPkValue());
        // Setting a product line after a product series clears the series.
        form.getModel().setValue("productline", save("bd_productline", "number", "PL").getPkValue());
        assertNull(form.getModel().getValue("productseries"));
        // Changing configproperties adds a tip about materials that are already referenced.
        form.getModel().setValue("configproperties", "2");
        assertTrue(form.getNotifications().contains("tip: 如物料被引用，修改配置属性会导致历史单据无法出入库。"));
    }

    @Test
    public void lookupsFollowTheBaseUnitAndTheProductHierarchy() {
        DynamicObject hierarchy = save("bd_producthierarchy", "number", "H");
        DynamicObject family = save("bd_productfamily", "number", "F1", "producthierarchy", save("bd_producthierarchy", "number", "H1", "parent", hierarchy));
        save("bd_productfamily", "number", "F2", "producthierarchy", save("bd_producthierarchy", "number", "H2"));
        save("bd_multimeasureunit", "materialid", material.getPkValue(), "measureunitid", gram, "numerator", 1, "denominator", 1000);
        FormView form = TestData.open("bd_material", material.getPkValue());
        // The auxiliary unit lookup offers only units in the material's unit entry, here g.
        assertEquals(Arrays.asList(gram.getPkValue()), ids(((BasedataEdit) form.getControl("auxptyunit")).fuzzySearch("")));
        form.getModel().setValue("productline", save("bd_productline", "number", "L", "producthierarchy", hierarchy).getPkValue());
        // With line L on hierarchy H, the family lookup offers F1, whose hierarchy H1 has H as
        // parent, but not F2 under the unrelated H2.
        assertEquals(Arrays.asList(family.getPkValue()), ids(((BasedataEdit) form.getControl("productfamily")).fuzzySearch("")));

        FormView noBase = TestData.open("bd_material", null);
        // Without a base unit the auxiliary lookup comes back empty and the user is told to set
        // one first.
        assertTrue(((BasedataEdit) noBase.getControl("auxptyunit")).fuzzySearch("").isEmpty());
        assertEquals("tip: 请先设置基本单位。", noBase.getNotifications().get(0));
    }

    @Test
    public void aCopyTakesTheUnitsAndChangeReturnsToTheBaseTab() {
        save("bd_multimeasureunit", "materialid", material.getPkValue(), "measureunitid", gram, "numerator", 1, "denominator", 1000);
        FormView source = TestData.open("bd_material", material.getPkValue());
        source.invokeOperation("copy");
        // The copy is the last form shown; it is unsaved (primary key 0) and carries over the g
        // unit row.
        FormView copy = FormView.find(source.getShownForms().get(source.getShownForms().size() - 1).getPageId());
        assertEquals(0L, copy.getModel().getDataEntity().getPkValue());
        assertEquals(id(gram), ((DynamicObject) copy.getModel().getValue("measureunitid", 0)).getLong("id"));

        FormView form = TestData.open("bd_material", material.getPkValue());
        ((Tab) form.getControl("tabap")).selectTab("inventoryinfo");
        // Running change while the inventory tab is active switches back to the base information
        // tab.
        form.invokeOperation("change");
        assertEquals("tabpage_baseinfo", ((Tab) form.getControl("tabap")).getActiveTab());
    }
}
