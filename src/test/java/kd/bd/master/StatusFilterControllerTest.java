/*
 * Checks that customer and supplier lookups on the site forms offer only partners whose status is
 * allowed by a bill query control record, falling back to a fixed default status when no record
 * exists. Each test stores partners classified under the default group standard, optionally saves
 * a control record whose whitelist rows hold status keys, and then runs an empty fuzzy search or
 * opens the F7 list. Custom parameters on the list decide which origin form's record applies and
 * whether the limit is skipped.
 */
package kd.bd.master;

import static kd.bd.master.TestData.ids;
import static kd.bd.master.TestData.save;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bd.master.util.GroupStandardUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;

/** Customer and supplier lookups limited to the statuses whitelisted in the query control. */
public class StatusFilterControllerTest {
    /**
     * Status key offered for customers when no control record exists for the site form.
     */
    private static final long DEFAULT_CUSTOMER_STATUS = 1122390034075371520L;
    /**
     * Status key offered for suppliers when no control record exists for the supplier-site form.
     */
    private static final long DEFAULT_SUPPLIER_STATUS = 880835462149703680L;

    @Before
    public void setUp() {
        DataStore.clear();
    }

    /** A customer or supplier classified under its entity's default standard, as lookups require. */
    private static DynamicObject partner(String entity, String number, String statusField, Object status) {
        DynamicObject partner = save(entity, "number", number, statusField, status);
        // Lookups need a classification under the entity's default standard; the group is null and
        // the creating organisation 0.
        TestData.classify(partner, GroupStandardUtils.getDefGroupStandard(entity), null, 0L);
        return partner;
    }

    /**
     * Saves a control record for a form and partner type; each status key becomes one whitelist
     * row, and no keys give an empty whitelist.
     */
    private static DynamicObject queryControl(String form, String type, String whitelist, Object... statusIds) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Object statusId : statusIds) {
            // The row field holds the status key itself, not a status object.
            rows.addNew().set("fbasedataid_id", statusId);
        }
        return save("bd_billquerycontrol", "object", form, "basedatatype", type, whitelist, rows);
    }

    /**
     * Opens a new form and runs an empty fuzzy search on the lookup field, so every partner the
     * filter allows is returned.
     */
    private static List<DynamicObject> fuzzy(String form, String field) {
        return ((BasedataEdit) TestData.open(form, null).getControl(field)).fuzzySearch("");
    }

    @Test
    public void customerLookupOffersOnlyWhitelistedStatuses() {
        DynamicObject allowed = save("bd_customerstatus", "number", "A");
        DynamicObject other = save("bd_customerstatus", "number", "B");
        DynamicObject kept = partner("bd_customer", "C1", "customerstatus", allowed);
        partner("bd_customer", "C2", "customerstatus", other);
        queryControl("bd_customersite", "bd_customer", "cuswhitelist", allowed.getPkValue());

        // C2's status B is absent from the whitelist, so only C1 is offered.
        assertEquals(Arrays.asList(kept.getPkValue()), ids(fuzzy("bd_customersite", "customer")));
    }

    @Test
    public void customerLookupWithoutControlRecordOffersTheDefaultStatusAndEmptyWhitelistAll() {
        DynamicObject kept = partner("bd_customer", "C1", "customerstatus", DEFAULT_CUSTOMER_STATUS);
        partner("bd_customer", "C2", "customerstatus", 5L);
        // Status 5 isn't the default, so C2 drops out; an empty whitelist then offers both
        // customers.
        assertEquals(Arrays.asList(kept.getPkValue()), ids(fuzzy("bd_customersite", "customer")));

        queryControl("bd_customersite", "bd_customer", "cuswhitelist");
        assertEquals(2, fuzzy("bd_customersite", "customer").size());
    }

    @Test
    public void customerF7ListIsKeyedByTheOriginFormAndShowAllSkipsTheLimit() {
        partner("bd_customer", "C1", "customerstatus", 5L);
        DynamicObject kept = partner("bd_customer", "C2", "customerstatus", 6L);
        queryControl("bd_customersite", "bd_customer", "cuswhitelist", 6L);

        ListShowParameter lookup = new ListShowParameter();
        lookup.setLookUp(true);
        // The F7 list finds the control record by the origin form passed here, so only the
        // customer with status 6 shows.
        lookup.setCustomParam("originFormId", "bd_customersite");
        assertEquals(Arrays.asList(kept.getPkValue()), ids(TestData.openList(lookup, "bd_customer").getListData()));

        ListShowParameter showAll = new ListShowParameter();
        showAll.setLookUp(true);
        showAll.setCustomParam("originFormId", "bd_customersite");
        // This parameter skips the status limit, giving both customers.
        showAll.setCustomParam("showAllListCustomer", "true");
        assertEquals(2, TestData.openList(showAll, "bd_customer").getListData().size());
    }

    @Test
    public void supplierLookupOffersWhitelistedOrDefaultStatuses() {
        DynamicObject byDefault = partner("bd_supplier", "S1", "supplier_status", DEFAULT_SUPPLIER_STATUS);
        DynamicObject whitelisted = partner("bd_supplier", "S2", "supplier_status", 7L);
        // Without a record only the default status is offered; once status 7 is whitelisted, the
        // default supplier drops out.
        assertEquals(Arrays.asList(byDefault.getPkValue()), ids(fuzzy("bd_suppliersite", "supplier")));

        queryControl("bd_suppliersite", "bd_supplier", "supwhitelist", 7L);
        assertEquals(Arrays.asList(whitelisted.getPkValue()), ids(fuzzy("bd_suppliersite", "supplier")));

        ListShowParameter showAll = new ListShowParameter();
        showAll.setLookUp(true);
        // The supplier list has its own show-all parameter, which returns both suppliers.
        showAll.setCustomParam("setSupStatusShowAll", "true");
        assertEquals(2, TestData.openList(showAll, "bd_supplier").getListData().size());
    }
}
