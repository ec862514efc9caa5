package kd.bd.master;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The host's part in the tests: records put in the store, forms and lists opened as the host opens them. */
public final class TestData {
    private TestData() {
    }

    /** Saves a record of an entity with the given name/value pairs. */
    public static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        // Names and values alternate. An odd count fails on nameValues[i + 1], and a name that is
        // not a String fails the cast.
        for (int i = 0; i < nameValues.length; i += 2) {
            object.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }

    /** Classifies a customer, supplier or material in a group under a standard, in its group-detail table. */
    public static void classify(DynamicObject record, Object standardId, Object groupId, Object createOrgId) {
        String entity = record.getDataEntityType().getName();
        // Table and column come from the entity name: "bd_customer" gives t_bd_customergroupdetail
        // and fcustomerid, because substring(3) drops "bd_".
        DB.execute(DBRoute.basedata, "INSERT INTO t_" + entity + "groupdetail (fid, f" + entity.substring(3)
                + "id, fstandardid, fgroupid, fcreateorgid) VALUES (?, ?, ?, ?, ?)",
                new Object[] {DataStore.newId(), record.getPkValue(), standardId, groupId, createOrgId});
    }

    /** An enabled, audited group of a master entity under a standard. */
    public static DynamicObject group(String entity, String number, DynamicObject parent, DynamicObject standard, DynamicObject org) {
        // The long number joins parent and own numbers with "!": parent 01 and number 0101 give
        // "01!0101".
        return save(entity + "group", "number", number, "name", "group " + number, "parent", parent,
                "longnumber", parent == null ? number : parent.getString("longnumber") + "!" + number, "standard", standard,
                "createorg", org, "enable", "1", "status", "C");
    }

    /**
     * Organisations root (R), its child (R!C) and another (O), enabled, in the control view of the
     * given entities; returns them in that order.
     */
    public static DynamicObject[] orgPath(String... entities) {
        // All strategies and organisation structures share this one view.
        DynamicObject view = save("bos_org_viewschema", "number", "15");
        for (String entity : entities) {
            // One strategy per entity, which callers find by entity and take first.
            save("bd_ctrlstrategy", "entity", entity, "ctrlview", view);
        }
        DynamicObject[] orgs = new DynamicObject[3];
        String[] longNumbers = {"R", "R!C", "O"};
        for (int i = 0; i < orgs.length; i++) {
            // The number is the last character of the long number ("R!C" gives "C"), so each level
            // must be one character.
            String number = longNumbers[i].substring(longNumbers[i].length() - 1);
            orgs[i] = save("bos_org", "number", number, "name", number, "enable", "1");
            // Every organisation is a control unit in the view.
            save("bos_org_structure", "org", orgs[i], "view", view, "longnumber", longNumbers[i], "isctrlunit", true);
        }
        return orgs;
    }

    /**
     * A customer group standard S1 of the root organisation with groups 01 (of the root), 0101 below
     * it (of the child) and 02 (of the root); returns the standard and the groups in that order.
     */
    public static DynamicObject[] customerGroups(DynamicObject root, DynamicObject child) {
        DynamicObject standard = save("bd_customergroupstandard", "number", "S1", "name", "S1", "createorg", root, "enable", "1");
        DynamicObject groupA = group("bd_customer", "01", null, standard, root);
        DynamicObject groupA1 = group("bd_customer", "0101", groupA, standard, child);
        return new DynamicObject[] {standard, groupA, groupA1, group("bd_customer", "02", null, standard, root)};
    }

    public static long id(DynamicObject object) {
        // The key must be a Long; any other type fails the cast, and null fails the unboxing.
        return (Long) object.getPkValue();
    }

    /** Opens a form: a new record, or the stored record with the given key. */
    public static FormView open(String formId, Object pk) {
        FormShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        if (pk != null) {
            parameter.setPkId(pk);
            // A stored record opens in edit status; with no key, a new record opens.
            parameter.setStatus(OperationStatus.EDIT);
        }
        return FormView.open(parameter);
    }

    public static ListView openList(ListShowParameter parameter, String billFormId) {
        parameter.setBillFormId(billFormId);
        return (ListView) FormView.open(parameter);
    }

    /** The keys of records, for comparing what a list or lookup offers. */
    public static List<Object> ids(List<DynamicObject> objects) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject object : objects) {
            ids.add(object.getPkValue());
        }
        return ids;
    }

    /** One field of each row, for comparing what a list shows. */
    public static List<String> column(List<DynamicObject> rows, String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            values.add(row.getString(field));
        }
        return values;
    }

    /** The form a view showed last. */
    public static FormView lastShown(FormView view) {
        List<FormShowParameter> shown = view.getShownForms();
        // It fails when the view has shown no form, because the index becomes -1.
        return FormView.find(shown.get(shown.size() - 1).getPageId());
    }

    /** The values a combo offers. */
    public static List<String> values(List<ComboItem> items) {
        List<String> values = new ArrayList<>();
        for (ComboItem item : items) {
            values.add(item.getValue());
        }
        return values;
    }

    /** A list search on one filter-panel column (lists a plug-in may change). */
    public static Map<String, List<Map<String, List<Object>>>> customFilter(String field, Object value) {
        Map<String, List<Object>> column = new HashMap<>();
        // These are mutable copies because a plug-in may change the filter, and a singleton list
        // can't be changed.
        column.put("FieldName", new ArrayList<>(Collections.singletonList(field)));
        // The value is sent as text: 5 becomes "5", and "" stays empty.
        column.put("Value", new ArrayList<>(Collections.singletonList(String.valueOf(value))));
        Map<String, List<Map<String, List<Object>>>> values = new HashMap<>();
        values.put("customfilter", new ArrayList<>(Collections.singletonList(column)));
        return values;
    }
}
