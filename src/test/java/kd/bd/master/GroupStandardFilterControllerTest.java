/*
 * Checks that customer and material list lookups only show records classified through
 * TestData.classify under the applicable group standard, by an organisation on the use
 * organisation's path. lookup builds a ListShowParameter in lookup mode with showAllListCustomer
 * set, adds any custom parameters given as name/value pairs, and returns the list rows. The tests
 * cover the path rule, its removal by isShowAllNoOrg, and which standard applies: one passed as
 * groupStandard, or a fixed default when there is no use organisation.
 */
package kd.bd.master;

import static kd.bd.master.TestData.classify;
import static kd.bd.master.TestData.id;
import static kd.bd.master.TestData.ids;
import static kd.bd.master.TestData.save;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;

/** Customer, supplier and material lookups limited to records classified under the applicable standard. */
public class GroupStandardFilterControllerTest {
    private DynamicObject root;
    private DynamicObject child;
    private DynamicObject other;

    @Before
    public void setUp() {
        // Empty store first, so only the classifications made in each test decide what the lookups
        // return.
        DataStore.clear();
        DynamicObject[] orgs = TestData.orgPath("bd_customer", "bd_material");
        root = orgs[0];
        child = orgs[1];
        other = orgs[2];
    }

    /**
     * params must have even length, name then value; an odd count makes params[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static List<DynamicObject> lookup(String entity, Object useOrg, String... params) {
        ListShowParameter lookup = new ListShowParameter();
        lookup.setLookUp(true);
        // A null use organisation becomes 0L. A non-null useOrg must be a Long, or the cast throws
        // ClassCastException.
        lookup.setUseOrgId(useOrg == null ? 0L : (Long) useOrg);
        lookup.setCustomParam("showAllListCustomer", "true");
        for (int i = 0; i < params.length; i += 2) {
            lookup.setCustomParam(params[i], params[i + 1]);
        }
        return TestData.openList(lookup, entity).getListData();
    }

    @Test
    public void customerLookupOffersRecordsClassifiedByTheOrganisationPathUnderItsStandards() {
        DynamicObject standard = save("bd_customergroupstandard", "name", "S", "createorg", root, "enable", "1");
        DynamicObject otherStandard = save("bd_customergroupstandard", "name", "S2", "createorg", other, "enable", "1");
        DynamicObject kept = save("bd_customer", "number", "C1");
        DynamicObject ofOtherOrg = save("bd_customer", "number", "C2");
        DynamicObject underOtherStandard = save("bd_customer", "number", "C3");
        // One classification per record: C1 under S by root (on child's path), C2 under S by
        // other, and C3 under other's standard S2 by root.
        classify(kept, standard.getPkValue(), null, root.getPkValue());
        classify(ofOtherOrg, standard.getPkValue(), null, other.getPkValue());
        classify(underOtherStandard, otherStandard.getPkValue(), null, root.getPkValue());

        // Only C1 satisfies both the standard rule and the path rule.
        assertEquals(Arrays.asList(kept.getPkValue()), ids(lookup("bd_customer", id(child))));

        // isShowAllNoOrg drops the path rule but not the standard rule, so C2 joins C1 while C3
        // stays out.
        assertEquals(Arrays.asList(kept.getPkValue(), ofOtherOrg.getPkValue()),
                ids(lookup("bd_customer", id(child), "isShowAllNoOrg", "true")));
    }

    @Test
    public void theLookupsOwnStandardComesFirstAndTheDefaultStandardServesWithoutOrganisation() {
        // The material's own standard is created by other, off child's path.
        DynamicObject own = save("bd_materialgroupstandard", "name", "S", "createorg", other, "enable", "1");
        DynamicObject byOwn = save("bd_material", "number", "M1");
        DynamicObject byDefault = save("bd_material", "number", "M2");
        classify(byOwn, own.getPkValue(), null, root.getPkValue());
        // Classified under a fixed standard id that belongs to no saved record; the lookups below
        // fall back to it when there is no use organisation.
        classify(byDefault, 730148448254487552L, null, root.getPkValue());

        // Passing the own standard as groupStandard selects M1 only, although that standard's
        // organisation is off the path.
        assertEquals(Arrays.asList(byOwn.getPkValue()), ids(lookup("bd_material", id(child), "groupStandard", String.valueOf(id(own)))));
        assertEquals(Arrays.asList(byDefault.getPkValue()), ids(lookup("bd_material", null)));
        // A groupStandard of 42 matches no saved standard, and without a use organisation the
        // result is still the default standard's M2.
        assertEquals(Arrays.asList(byDefault.getPkValue()), ids(lookup("bd_material", null, "groupStandard", "42")));
    }
}
