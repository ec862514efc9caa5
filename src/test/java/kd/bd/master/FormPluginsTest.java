/*
 * Tests smaller edit forms and dialogs, each opened directly or from a parent view over an empty
 * DataStore. The unit code form reads its organisation from the parent list's page cache. The
 * insert-entry and create-organisation dialogs hand their choice back through their return data
 * and then close. The query control form switches its whitelists by base data type, both while
 * editing and when a saved record is reopened.
 */
package kd.bd.master;

import static kd.bd.master.TestData.id;
import static kd.bd.master.TestData.ids;
import static kd.bd.master.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The edit forms and dialogs brought in with the platform's core. */
public class FormPluginsTest {
    /**
     * Each test starts from an empty store, so lookups list only the records that test saved.
     */
    @Before
    public void setUp() {
        DataStore.clear();
    }

    /**
     * The unit code form is opened as a child of a unit code tree list whose page cache holds
     * createOrg. It is then found again by the page id that showForm gave the parameter.
     */
    private static FormView openUnitCode(String parentOrg, Object pk) {
        FormView parent = TestData.openList(new ListShowParameter(), "bd_unitcodetreelist");
        parent.getPageCache().put("createOrg", parentOrg);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bd_bizpartnerunitcode");
        parameter.setPkId(pk);
        parent.showForm(parameter);
        return FormView.find(parameter.getPageId());
    }

    @Test
    public void unitCodeTakesTheParentsOrganisationAndCanOnlyBeSavedThere() {
        DynamicObject org = save("bos_org", "number", "A");
        DynamicObject otherOrg = save("bos_org", "number", "B");

        // A new code takes organisation A from the parent and is not counted as changed, so
        // closing it asks nothing. It can be saved there.
        FormView created = openUnitCode(String.valueOf(id(org)), null);
        assertEquals(org.getPkValue(), ((DynamicObject) created.getModel().getValue("createorg")).getPkValue());
        assertFalse(created.getModel().getDataChanged());
        assertTrue(created.isEnable("button_save"));

        // A code created under organisation B cannot be saved from a list under A.
        DynamicObject ofOther = save("bd_bizpartnerunitcode", "number", "U1", "createorg", otherOrg);
        assertFalse(openUnitCode(String.valueOf(id(org)), ofOther.getPkValue()).isEnable("button_save"));
    }

    @Test
    public void insertEntryDialogReturnsTheRowCountAndCloses() {
        FormView dialog = TestData.open("bd_insertentry", null);
        dialog.getModel().setValue("integerfield", 3);
        ((Button) dialog.getControl("btnok")).click();

        // OK returns the entered count under its field key and closes the dialog.
        assertEquals(Collections.singletonMap("integerfield", 3), dialog.getReturnData());
        assertTrue(dialog.isClosed());
    }

    @Test
    public void queryControlSwitchesTheWhitelistByTypeAndClosesAfterSave() {
        // Both whitelists stay hidden until a base data type is chosen.
        FormView form = TestData.open("bd_billquerycontrol", null);
        assertFalse(form.isVisible("cuswhitelist"));
        assertFalse(form.isVisible("supwhitelist"));

        // The supplier type fills the lifecycle name and property and shows the supplier
        // whitelist.
        form.getModel().setValue("basedatatype", "bd_supplier");
        assertEquals("供应商状态", form.getModel().getValue("lifecycle"));
        assertEquals("supplier_status", form.getModel().getValue("lifecycleproperty"));
        assertTrue(form.isVisible("supwhitelist"));
        assertFalse(form.isVisible("cuswhitelist"));

        // The customer type switches the property and whitelist. The supplier whitelist is also
        // locked.
        form.getModel().setValue("basedatatype", "bd_customer");
        assertEquals("customerstatus", form.getModel().getValue("lifecycleproperty"));
        assertTrue(form.isVisible("cuswhitelist"));
        assertFalse(form.isEnable("supwhitelist"));

        // Saving closes the form. Reopening the saved record shows the whitelist of its stored
        // type.
        form.invokeOperation("save");
        assertTrue(form.isClosed());
        Object saved = form.getModel().getDataEntity().getPkValue();
        FormView loaded = TestData.open("bd_billquerycontrol", saved);
        assertTrue(loaded.isVisible("cuswhitelist"));
        assertFalse(loaded.isVisible("supwhitelist"));
    }

    /**
     * Sets the control type, then reads the values of the strategy combo that this choice fills.
     */
    private static List<String> strategies(FormView form, String ctrlType) {
        form.getModel().setValue("ctrltype", ctrlType);
        return TestData.values(((ComboEdit) form.getControl("ctrlstrategy")).getComboItems());
    }

    @Test
    public void createOrgDialogOffersStrategiesByTypeAndFreeSubordinatesAndReturnsTheChoice() {
        DynamicObject unit = save("bos_org", "number", "CU", "fiscontrolunit", true);
        DynamicObject free = save("bos_org", "number", "A", "fiscontrolunit", false);
        DynamicObject below = save("bos_org", "number", "A1", "fiscontrolunit", false);
        DynamicObject used = save("bos_org", "number", "B", "fiscontrolunit", false);
        DynamicObject subUnit = save("bos_org", "number", "X", "fiscontrolunit", true);
        DynamicObject tree = BusinessDataServiceHelper.newDynamicObject("bos_orgviewdata");
        tree.set("ftreetype", "01");
        DynamicObjectCollection links = tree.getDynamicObjectCollection("entryentity");
        // Tree links as child and parent: A, B and X sit under CU, and A1 sits under A.
        for (DynamicObject[] link : new DynamicObject[][] {{free, unit}, {below, free}, {used, unit}, {subUnit, unit}}) {
            DynamicObject row = links.addNew();
            row.set("forgid", link[0]);
            row.set("fparentid", link[1]);
        }
        // The links are saved as one organisation view under tree type "01".
        save("bos_orgviewdata", "ftreetype", "01", "entryentity", links);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bd_ctrlstrtgycreateorg");
        parameter.setCustomParam("orgId", String.valueOf(id(unit)));
        // B is already a create organisation, so it is left out. X is a control unit itself, and
        // it is not offered either.
        parameter.setCustomParam("createOrgIds", String.valueOf(id(used)));
        FormView form = FormView.open(parameter);

        // The lookup offers A, then its child A1, then the control unit CU itself.
        assertEquals(Arrays.asList(free.getPkValue(), below.getPkValue(), unit.getPkValue()),
                ids(((BasedataEdit) form.getControl("createorg")).fuzzySearch("")));
        assertEquals(Arrays.asList("1", "2", "3", "4"), strategies(form, "D"));
        assertEquals(Arrays.asList("5", "6"), strategies(form, "S"));
        assertEquals(Collections.emptyList(), strategies(form, "I"));

        ((Button) form.getControl("btnok")).click();
        // OK with no create organisation only raises a tip and returns nothing.
        assertEquals(Arrays.asList("tip: 创建组织不能为空"), form.getNotifications());
        assertNull(form.getReturnData());

        form.getModel().setValue("createorg", id(free));
        form.getModel().setValue("ctrltype", "S");
        form.getModel().setValue("ctrlstrategy", "5");
        ((Button) form.getControl("btnok")).click();
        // After a valid choice, OK returns the organisation key, type and strategy in one map and
        // closes the dialog.
        Map<?, ?> returned = (Map<?, ?>) form.getReturnData();
        assertEquals(free.getPkValue(), returned.get("createorg"));
        assertEquals("S", returned.get("ctrltype"));
        assertEquals("5", returned.get("ctrlstrategy"));
        assertTrue(form.isClosed());
    }

    /**
     * The given organisation is not a control unit.
     */
    @Test
    public void createOrgDialogOffersNothingUnderAnOrganisationThatIsNoControlUnit() {
        DynamicObject org = save("bos_org", "number", "A", "fiscontrolunit", false);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bd_ctrlstrtgycreateorg");
        parameter.setCustomParam("orgId", String.valueOf(id(org)));
        parameter.setCustomParam("createOrgIds", "");
        FormView form = FormView.open(parameter);

        // The lookup offers nothing, not even the organisation itself.
        assertEquals(Collections.emptyList(), ((BasedataEdit) form.getControl("createorg")).fuzzySearch(""));
    }
}
