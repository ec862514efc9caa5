/*
 * Checks that the group field on the customer, supplier and material forms offers only groups
 * whose standard is enabled and was created by an organisation on the path of the form's create
 * organisation, and that the limit goes away without an organisation or in a group list opened as
 * a lookup. Every test starts from an empty DataStore and three organisations from
 * TestData.orgPath: root, child and other. The assertions show that root lies on child's path and
 * other does not. groupsOffered opens a new form, sets createorg and reads what an empty fuzzy
 * search of the group control returns.
 */
package kd.bd.master;

import static kd.bd.master.TestData.id;
import static kd.bd.master.TestData.ids;
import static kd.bd.master.TestData.save;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;

/** The group F7 of customers, suppliers and materials, limited by the group controllers. */
public class GroupFilterControllerTest {
    /**
     * On child's path, so standards it creates count for lookups made from child.
     */
    private DynamicObject root;
    private DynamicObject child;
    /**
     * Off child's path, so anything depending on its standards is filtered out for child.
     */
    private DynamicObject other;

    @Before
    public void setUp() {
        // Clears stored records so rows saved by an earlier test cannot show up in these lookups.
        DataStore.clear();
        DynamicObject[] orgs = TestData.orgPath("bd_customer", "bd_supplier", "bd_material");
        root = orgs[0];
        child = orgs[1];
        other = orgs[2];
    }

    /**
     * Opens the form for a new record (null id), sets its create organisation and returns the
     * groups the group field offers for an empty search string, which is its whole offer. Passing
     * null as createOrg gives the unlimited case.
     */
    private List<DynamicObject> groupsOffered(String form, Object createOrg) {
        FormView view = TestData.open(form, null);
        // Set before the search because what the group control offers depends on this value.
        view.getModel().setValue("createorg", createOrg);
        return ((BasedataEdit) view.getControl("group")).fuzzySearch("");
    }

    @Test
    public void customerGroupLookupOffersGroupsOfTheOrgPathUnderItsEnabledStandards() {
        DynamicObject rootStandard = save("bd_customergroupstandard", "createorg", root, "enable", "1");
        DynamicObject otherStandard = save("bd_customergroupstandard", "createorg", other, "enable", "1");
        // Same organisation as rootStandard but disabled, so its groups must not be offered.
        DynamicObject disabledStandard = save("bd_customergroupstandard", "createorg", root, "enable", "0");
        DynamicObject ofRoot = save("bd_customergroup", "number", "G1", "createorg", root, "standard", rootStandard);
        DynamicObject ofChild = save("bd_customergroup", "number", "G2", "createorg", child, "standard", rootStandard);
        save("bd_customergroup", "number", "G3", "createorg", other, "standard", otherStandard);
        save("bd_customergroup", "number", "G4", "createorg", root, "standard", disabledStandard);

        // G1 (root, enabled standard) and G2 (child, same standard) remain. G3 hangs under other's
        // standard and G4 under a disabled one, so exactly two ids are expected, in creation
        // order.
        assertEquals(Arrays.asList(ofRoot.getPkValue(), ofChild.getPkValue()), ids(groupsOffered("bd_customer", id(child))));
    }

    @Test
    public void standardsOfADisabledOrganisationOnThePathAreLeftOut() {
        // Re-saving the root organisation under its own id with enable 0 disables it, which drops
        // the standard root created.
        save("bos_org", "id", root.getPkValue(), "number", "R", "enable", "0");
        DynamicObject rootStandard = save("bd_customergroupstandard", "createorg", root, "enable", "1");
        DynamicObject childStandard = save("bd_customergroupstandard", "createorg", child, "enable", "1");
        save("bd_customergroup", "number", "G1", "createorg", root, "standard", rootStandard);
        // G2 is also created by root, yet it is kept because its standard belongs to the enabled
        // child. G1 is dropped with rootStandard, so the standard's organisation decides and the
        // group's own createorg does not.
        DynamicObject kept = save("bd_customergroup", "number", "G2", "createorg", root, "standard", childStandard);

        assertEquals(Arrays.asList(kept.getPkValue()), ids(groupsOffered("bd_customer", id(child))));
    }

    @Test
    public void supplierAndMaterialGroupLookupsUseTheirOwnStandards() {
        for (String entity : new String[] {"bd_supplier", "bd_material"}) {
            // Entity names are built by suffixing, e.g. bd_supplier gives bd_suppliergroupstandard
            // and bd_suppliergroup.
            DynamicObject standard = save(entity + "groupstandard", "createorg", root, "enable", "1");
            DynamicObject kept = save(entity + "group", "number", "G1", "createorg", root, "standard", standard);
            save(entity + "group", "number", "G2", "createorg", other, "standard", standard);

            // The entity name is the assertion message, so a failure tells which lookup broke.
            assertEquals(entity, Arrays.asList(kept.getPkValue()), ids(groupsOffered(entity, id(child))));
        }
    }

    @Test
    public void lookupWithoutUseOrganisationOrFromTheF7ListIsNotLimited() {
        DynamicObject standard = save("bd_customergroupstandard", "name", "S", "createorg", other, "enable", "1");
        save("bd_customergroup", "number", "G1", "createorg", other, "standard", standard, "enable", "1");
        save("bd_customergroup", "number", "G2", "createorg", root, "standard", standard, "enable", "1");

        // From child nothing is offered: both groups hang under a standard created by other, even
        // though G2 itself is created by root. With a null organisation both appear.
        assertEquals(0, groupsOffered("bd_customer", id(child)).size());
        assertEquals(2, groupsOffered("bd_customer", null).size());

        // The group list opened directly as a lookup for child, with the standard and
        // isShowAllNoOrg passed as custom parameters, returns both groups despite the standard
        // belonging to other.
        ListShowParameter lookup = new ListShowParameter();
        lookup.setLookUp(true);
        lookup.setUseOrgId(id(child));
        lookup.setCustomParam("groupStandard", String.valueOf(id(standard)));
        lookup.setCustomParam("isShowAllNoOrg", "true");
        assertEquals(2, TestData.openList(lookup, "bd_customergroup").getListData().size());
    }
}
