/*
 * Checks the delete operation and a control's visibility on the customer, supplier and material
 * group lists, each test against a store emptied in setUp. The supplier test saves a group with id
 * 1 and a second group of its own, then deletes each through the list grid. The preset group is
 * deleted only after the confirmation is answered Yes; the other group is deleted with no prompt.
 * The customer test opens the list twice, once per value of the "iscontainnow" custom parameter.
 */
package kd.bd.master.list;

import static kd.bd.master.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bd.master.TestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;

/** The customer, supplier and material group lists. */
public class MasterGroupListTest {
    @Before
    public void setUp() {
        DataStore.clear();
    }

    @Test
    public void deletingThePresetGroupAsksFirstAndDeletesOnlyOnYes() {
        // The group is saved under the fixed id 1, and the list asks before deleting that id; the
        // group saved on the next line gets whatever id the store gives it.
        save("bd_suppliergroup", "id", 1L, "number", "preset");
        DynamicObject own = save("bd_suppliergroup", "number", "own");
        ListView list = TestData.openList(new ListShowParameter(), "bd_suppliergroup");
        BillList grid = list.getControl("billlistap");

        grid.select(1L);
        list.invokeOperation("delete");
        assertTrue(list.getNotifications().get(0).startsWith("confirm: 删除预置分类，会导致供应商协同云"));
        assertNotNull(DataStore.load("bd_suppliergroup", 1L));
        // Cancel leaves the group in the store, so the confirmation alone deletes nothing.
        list.answerConfirm(MessageBoxResult.Cancel);
        assertNotNull(DataStore.load("bd_suppliergroup", 1L));

        // Delete is invoked again with id 1 still selected, and it asks again; this is the second
        // of the two notifications counted at the end.
        list.invokeOperation("delete");
        list.answerConfirm(MessageBoxResult.Yes);
        assertNull(DataStore.load("bd_suppliergroup", 1L));

        grid.select(own.getPkValue());
        list.invokeOperation("delete");
        assertNull(DataStore.load("bd_suppliergroup", own.getPkValue()));
        // Two notifications are the two confirmations for the preset group, so deleting the own
        // group added none.
        assertEquals(2, list.getNotifications().size());
    }

    @Test
    public void theIncludeLowerControlFollowsTheCustomParameter() {
        ListShowParameter hidden = new ListShowParameter();
        // With false the "iscontainnow" control is hidden; with true, on the next list, it is
        // shown.
        hidden.setCustomParam("iscontainnow", false);
        assertFalse(TestData.openList(hidden, "bd_customergroup").isVisible("iscontainnow"));

        ListShowParameter shown = new ListShowParameter();
        shown.setCustomParam("iscontainnow", true);
        assertTrue(TestData.openList(shown, "bd_customergroup").isVisible("iscontainnow"));
    }
}
