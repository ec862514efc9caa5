/*
 * Drives the material list's toolbar items and operations against the in-memory store and checks
 * the forms they open, the records they write and the rows they export. setUp empties the store,
 * builds the organisations and makes user 7 at the first organisation ("root") the current user,
 * then saves material M1 under root. Open and click select rows and press toolbar items. Several
 * tests switch the list's organisation through the page cache entry "createOrg". The plan test
 * bypasses the list and pushes materials to a plan through ConvertRunner with the
 * business-information plug-in.
 */
package kd.bd.master.list;

import static kd.bd.master.TestData.id;
import static kd.bd.master.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bd.master.TestData;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertRunner;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Toolbar;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;

/** The material list: batch grouping, the batch-copy bill, batch update, business information, export. */
public class MaterialDataListTest {
    /**
     * The plug-in class named in each ConvertRunner.push, which checks the organisation's right to
     * create the plan.
     */
    private static final String BOTP_PLUGIN = "kd.bd.master.botp.AutoGenerateMaterialBizInfoBotpPlugIn";
    private DynamicObject root;
    private DynamicObject other;
    private DynamicObject material;

    @Before
    public void setUp() {
        DataStore.clear();
        // Only the first organisation returned for these three entities is used, as the
        // organisation that does have the rights these tests need.
        DynamicObject[] orgs = TestData.orgPath("bd_material", "bd_materialinventoryinfo", "mpdm_materialplan");
        root = orgs[0];
        // Organisation X gets no permission rows, so operations run under it are refused with its
        // name in the message.
        other = save("bos_org", "number", "X", "name", "X", "enable", "1");
        RequestContext.get().setUserId("7");
        RequestContext.get().setOrgId(id(root));
        // M1 is created under root, which is also the request's organisation.
        material = save("bd_material", "number", "M1", "name", "M1", "createorg", root);
    }

    /**
     * Opens a fresh material list and selects the given primary keys; with no arguments nothing is
     * selected, as in the export test.
     */
    private static ListView open(Object... selected) {
        ListView list = TestData.openList(new ListShowParameter(), "bd_material");
        ((BillList) list.getControl("billlistap")).select(selected);
        return list;
    }

    /**
     * Presses a toolbar item by key, passing null as the item's second argument.
     */
    private static void click(ListView list, String item) {
        ((Toolbar) list.getControl("toolbarap")).clickItem(item, null);
    }

    @Test
    public void batchGroupingOpensThePickerForMaterialsOfTheListsOrganisation() {
        DynamicObject ofOther = save("bd_material", "number", "M2", "createorg", other);
        // M1 (root) and M2 (X) are selected together, so their creating organisations differ.
        ListView list = open(material.getPkValue(), ofOther.getPkValue());
        click(list, "btn_batchgroup");
        // Mixed creating organisations give only this tip, and no picker is opened.
        assertEquals("tip: 所选数据的创建组织必须保持一致。", list.getNotifications().get(0));

        // Grants user 7 the listed permission item on bd_material at root; the page cache then
        // puts the list under root.
        save("perm_userperm", "user", 7L, "org", root.getPkValue(), "entity", "bd_material", "permitem", "4715a0df000000ac");
        list.getPageCache().put("createOrg", String.valueOf(id(root)));
        ((BillList) list.getControl("billlistap")).select(material.getPkValue());
        click(list, "btn_batchgroup");
        FormShowParameter picker = list.getShownForms().get(0);
        assertEquals("bd_grouptree", picker.getFormId());
        // The picker receives the selected keys as a list in "dataIds", here just M1's key.
        assertEquals(Collections.singletonList(material.getPkValue()), picker.getCustomParam("dataIds"));
        assertEquals("bd_material", picker.getCustomParam("entity"));
    }

    @Test
    public void batchCopyAndBatchUpdateOpenTheirForms() {
        ListView list = open(material.getPkValue());
        click(list, "btn_batchmaterial");
        // Batch copy opens a list whose bill form is the application-materials bill; batch update
        // opens the second form, which carries the entity number.
        assertEquals("bd_applicationmaterials", ((ListShowParameter) list.getShownForms().get(0)).getBillFormId());
        click(list, "bar_batchupdate");
        assertEquals("bd_material", list.getShownForms().get(1).getCustomParam("entity"));
    }

    @Test
    public void businessInformationIsGeneratedUnderTheListsOrganisation() {
        ListView list = open(material.getPkValue());
        // The business information is generated under the organisation in the page cache, here X,
        // which lacks the create right.
        list.getPageCache().put("createOrg", String.valueOf(id(other)));
        assertTrue(!list.invokeOperation("buildbizinfo").isSuccess());
        assertEquals("error: 组织X无物料库存信息创建权限。", list.getNotifications().get(0));
        // The refused operation saves no inventory record.
        assertTrue(DataStore.loadAll("bd_materialinventoryinfo").isEmpty());

        list.getPageCache().put("createOrg", String.valueOf(id(root)));
        // Under root the record is created for M1, with root as both creating and shown
        // organisation and status "A".
        assertTrue(list.invokeOperation("buildbizinfo").isSuccess());
        DynamicObject info = DataStore.loadAll("bd_materialinventoryinfo").get(0);
        assertEquals(id(material), info.getLong("masterid"));
        assertEquals(id(root), info.getLong("createorg"));
        assertEquals(id(root), info.getLong("showcreateorg"));
        assertEquals("A", info.getString("status"));
    }

    @Test
    public void aPlanPushedWithoutOrganisationIsCheckedAgainstTheMaterialsOrganisation() {
        DynamicObject ofOther = save("bd_material", "number", "M2", "createorg", other);
        List<String> plugins = Collections.singletonList(BOTP_PLUGIN);
        try {
            // M2 belongs to X, so the push throws a KDBizException naming X. The AssertionError
            // below is not a KDBizException, so if the push returns, it escapes the catch and
            // fails the test.
            ConvertRunner.push("bd_material", "mpdm_materialplan", plugins, OperateOption.create(), new Object[] {ofOther.getPkValue()});
            throw new AssertionError("pushed");
        } catch (KDBizException e) {
            assertEquals("组织X无物料计划信息创建权限。", e.getMessage());
        }
        // M1 belongs to root, so the push succeeds and the plan takes root as its creating
        // organisation.
        DynamicObject plan = ConvertRunner.push("bd_material", "mpdm_materialplan", plugins, OperateOption.create(),
                new Object[] {material.getPkValue()}).get(0);
        assertEquals(id(root), plan.getLong("createorg"));
        assertEquals("A", plan.getString("status"));
    }

    @Test
    public void exportedMaterialsCarryTheirGroupStandardAndUnitRows() {
        DynamicObject standard = save("bd_materialgroupstandard", "number", "S", "name", "S", "createorg", root);
        DynamicObject group = save("bd_materialgroup", "number", "G", "name", "G", "standard", standard);
        DynamicObject unit = save("bd_measureunits", "number", "kg", "name", "kg");
        // Links M1 to group G of standard S; this is the row the export reads into
        // "entry_groupstandard".
        save("bd_materialgroupdetail", "standard", standard, "group", group, "material", material, "createorg", root);
        material.set("baseunit", unit);
        DataStore.save(material);
        // A conversion row of 1/10 for kg, convert type "1", precision 2, which the export copies
        // into "entryentity".
        save("bd_multimeasureunit", "materialid", material, "measureunitid", unit, "numerator", BigDecimal.ONE,
                "denominator", BigDecimal.TEN, "converttype", "1", "precision", 2);
        // M2 has no group or unit rows and a "configproperties" value of "1", to show what the
        // export does with such a material.
        save("bd_material", "number", "M2", "createorg", root, "configproperties", "1");
        ListView list = open();
        list.invokeOperation("exportlist");

        // The export rows follow the list order, so [0] is M1 and [1] is M2.
        DynamicObject exported = list.getExportValues()[0];
        assertEquals(id(group), exported.getDynamicObjectCollection("entry_groupstandard").get(0).getLong("groupid"));
        DynamicObject unitRow = exported.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(id(unit), unitRow.getLong("measureunitid"));
        // compareTo ignores scale, so 10 and 10.00 both pass.
        assertEquals(0, BigDecimal.TEN.compareTo(unitRow.getBigDecimal("denominator")));
        assertEquals("1", unitRow.getString("converttype"));
        // "desmuid" gets the material's base unit, which here is also the row's unit, kg.
        assertEquals(id(unit), unitRow.getLong("desmuid"));
        assertTrue(list.getExportValues()[1].getDynamicObjectCollection("entryentity").isEmpty());
        // M2 exports no unit rows, and its "configproperties" comes out as a single space, not the
        // stored "1".
        assertEquals(" ", list.getExportValues()[1].getString("configproperties"));
    }
}
