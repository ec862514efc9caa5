/*
 * Tests list plug-ins that filter or reshape the rows a list shows. Each test starts from a
 * cleared data store, saves its records with TestData.save and opens the list under test with
 * TestData.openList, then compares row ids, row values or toolbar item visibility.
 */
package kd.bd.master.list;

import static kd.bd.master.TestData.ids;
import static kd.bd.master.TestData.openList;
import static kd.bd.master.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** The list plug-ins that filter or reshape what a list shows. */
public class ListPluginsTest {
    @Before
    public void setUp() {
        // Clearing keeps records of earlier tests out of the id comparisons.
        DataStore.clear();
    }

    @Test
    public void addressListsShowOnlyCustomerOrSupplierAddresses() {
        // Both addresses are bd_address records; the customer and supplier address lists each keep
        // only their own kind.
        DynamicObject customerAddress = save("bd_address", "number", "A1", "iscustomeradd", true, "issupplieradd", false);
        DynamicObject supplierAddress = save("bd_address", "number", "A2", "iscustomeradd", false, "issupplieradd", true);

        assertEquals(Arrays.asList(customerAddress.getPkValue()), ids(openList(new ListShowParameter(), "bd_customeraddress").getListData()));
        assertEquals(Arrays.asList(supplierAddress.getPkValue()), ids(openList(new ListShowParameter(), "bd_supplieraddress").getListData()));
    }

    @Test
    public void materialVersionListFiltersOnTheMaterialParameterUnlessAMaterialFilterIsThere() {
        DynamicObject first = save("bd_material", "number", "M1");
        DynamicObject second = save("bd_material", "number", "M2");
        DynamicObject firstVersion = save("bd_materialversion", "number", "V1", "material", first);
        DynamicObject secondVersion = save("bd_materialversion", "number", "V2", "material", second);

        // With only the material custom parameter, the list keeps the versions of that material.
        ListShowParameter byParam = new ListShowParameter();
        byParam.setCustomParam("material", first.getPkValue());
        assertEquals(Arrays.asList(firstVersion.getPkValue()), ids(openList(byParam, "bd_materialversion").getListData()));

        ListShowParameter byFilter = new ListShowParameter();
        byFilter.setCustomParam("material", first.getPkValue());
        // An explicit material filter takes over from the parameter, so only the second material's
        // version is listed.
        byFilter.getListFilterParameter().setFilter(new QFilter("material", "=", second.getPkValue()));
        assertEquals(Arrays.asList(secondVersion.getPkValue()), ids(openList(byFilter, "bd_materialversion").getListData()));

        // With neither a parameter nor a filter the list is empty.
        assertEquals(Collections.emptyList(), openList(new ListShowParameter(), "bd_materialversion").getListData());
    }

    @Test
    public void defaultGroupStandardListShowsCustomerAndSupplierCodesInTheMaterialColumn() {
        DynamicObject customerStandard = save("bd_customergroupstandard", "number", "CS");
        DynamicObject supplierStandard = save("bd_suppliergroupstandard", "number", "SS");
        DynamicObject materialStandard = save("bd_materialgroupstandard", "number", "MS");
        save("bd_defaultgroupstandard", "mastertype", "bd_customer", "cusgroupstandardcode", customerStandard);
        save("bd_defaultgroupstandard", "mastertype", "bd_supplier", "supgroupstandardcode", supplierStandard);
        save("bd_defaultgroupstandard", "mastertype", "bd_material", "matgroupstandardcode", materialStandard);

        // Rows come back in save order: customer, supplier, material.
        DynamicObjectCollection rows = openList(new ListShowParameter(), "bd_defaultgroupstandard").getListData();
        // The customer row's standard is shown in the material column and its own column is
        // emptied; the supplier row is handled the same way.
        assertEquals("CS", rows.get(0).getDynamicObject("matgroupstandardcode").getString("number"));
        assertNull(rows.get(0).get("cusgroupstandardcode"));
        assertEquals("SS", rows.get(1).getDynamicObject("matgroupstandardcode").getString("number"));
        assertNull(rows.get(1).get("supgroupstandardcode"));
        // The material row keeps its standard in the material column.
        assertEquals("MS", rows.get(2).getDynamicObject("matgroupstandardcode").getString("number"));
    }

    @Test
    public void businessPartnerListHidesItsOwnItemsWhenBusinessPartnersAreEnabled() {
        // Toolbar items of the business partner list checked for visibility.
        String[] items = {"tblnew", "baritemap", "tblsubmit", "tblaudit"};
        ListView list = openList(new ListShowParameter(), "bd_bizpartner");
        for (String item : items) {
            assertTrue(item, list.isVisible(item));
        }

        // Enabling business partners in the app parameter for "bd" hides all four items in a newly
        // opened list.
        save("bos_appparameter", "app", "bd", "enablepartner", true);
        list = openList(new ListShowParameter(), "bd_bizpartner");
        for (String item : items) {
            assertFalse(item, list.isVisible(item));
        }
    }
}
