/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.metadata.form;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.field.ComboItem;

/**
 * A form file, forms/&lt;formId&gt;.json on the class path: its entity ("entity": number of this or another
 * form's entity, "alias", "name", "fields"), its controls ("controls": key to kind), the plug-ins of its
 * form ("plugins") and of its list ("listPlugins", with the list form's own "listFields"), and
 * the basedata controllers of its entity
 * ("controllers"). A field is "text", "combo [VALUE:CAPTION ...]", "checkbox", "integer", "decimal", "date",
 * "billstatus", "basedata ENTITY [org=FIELD]", "group ENTITY [org=FIELD]" (what a tree list groups by),
 * "parentbasedata ENTITY", "mulbasedata ENTITY", "itemclasstype ENTITY ...", "itemclass TYPEFIELD",
 * or an object of fields for an entry (in an entry's fields, a sub-entry, and "alias", its table); a field ending in " must"
 * needs a value to save, and "default=VALUE" gives a new record's value. "convertRules" joins a list operation to a push (operation, target, plugins).
 */
public class FormMetadata {
    private static final Map<String, FormMetadata> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, BasedataEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Pattern DEFAULT = Pattern.compile("\\s+default=(\\S*)");
    private final String formId;
    private final JSONObject json;

    private FormMetadata(String formId, JSONObject json) {
        this.formId = formId;
        this.json = json;
    }

    /** The form file of a form, or null when there is none. */
    public static FormMetadata get(String formId) {
        if (formId == null) {
            return null;
        }
        FormMetadata cached = CACHE.get(formId);
        if (cached != null) {
            return cached;
        }
        try (InputStream in = FormMetadata.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                text.write(buffer, 0, n);
            }
            FormMetadata meta = new FormMetadata(formId, JSON.parseObject(new String(text.toByteArray(), StandardCharsets.UTF_8)));
            CACHE.put(formId, meta);
            return meta;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getFormId() {
        return formId;
    }

    public String getEntityNumber() {
        return json.getString("entity") == null ? formId : json.getString("entity");
    }

    public boolean isList() {
        return json.getBooleanValue("list");
    }

    public List<String> getPlugins(boolean list) {
        return strings(list ? "listPlugins" : "plugins");
    }

    public List<String> getControllers() {
        return strings("controllers");
    }

    /** Control key to kind, in the file's order. */
    public Map<String, String> getControls() {
        Map<String, String> controls = new LinkedHashMap<>();
        JSONObject object = json.getJSONObject("controls");
        if (object != null) {
            for (Map.Entry<String, Object> entry : object.entrySet()) {
                controls.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return controls;
    }

    public JSONObject getJson() {
        return json;
    }

    private List<String> strings(String key) {
        List<String> names = new ArrayList<>();
        JSONArray array = json.getJSONArray(key);
        if (array != null) {
            for (Object name : array) {
                names.add(name.toString());
            }
        }
        return names;
    }

    /** The type of a list's model: its entity's fields and the list form's own ("listFields"). */
    public BasedataEntityType listType() {
        BasedataEntityType entity = entityType(getEntityNumber());
        if (json.getJSONObject("listFields") == null) {
            return entity;
        }
        BasedataEntityType type = new BasedataEntityType(entity.getName());
        type.setAlias(entity.getAlias());
        type.getProperties().addAll(entity.getProperties());
        addFields(type, json.getJSONObject("listFields"));
        return type;
    }

    /** The type of an entity: built from the form file that defines its fields, else empty. */
    public static BasedataEntityType entityType(String number) {
        return TYPES.computeIfAbsent(number, FormMetadata::buildType);
    }

    private static BasedataEntityType buildType(String number) {
        BasedataEntityType type = new BasedataEntityType(number);
        FormMetadata meta = get(number);
        if (meta == null) {
            return type;
        }
        if (!number.equals(meta.getEntityNumber())) {
            return entityType(meta.getEntityNumber());
        }
        type.setAlias(meta.json.getString("alias"));
        type.setDisplayName(new LocaleString(meta.json.getString("name")));
        addFields(type, meta.json.getJSONObject("fields"));
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            if ("alias".equals(name) && type instanceof EntryType) {
                type.setAlias(field.getValue().toString());
                continue;
            }
            if (field.getValue() instanceof JSONObject) {
                EntryType entryType = new EntryType(name);
                addFields(entryType, (JSONObject) field.getValue());
                type.getProperties().put(name, type instanceof EntryType ? new SubEntryProp(name, type, entryType) : new EntryProp(name, type, entryType));
                continue;
            }
            String spec = field.getValue().toString().trim();
            String[] words = spec.replaceAll("\\s+must$", "").replaceAll(DEFAULT.pattern(), "").split("\\s+");
            String org = words.length > 2 && words[2].startsWith("org=") ? words[2].substring(4) : null;
            if ("group".equals(words[0])) {
                type.getProperties().put(name, new GroupProp(name, type, words[1], org));
            } else if ("parentbasedata".equals(words[0])) {
                type.getProperties().put(name, new ParentBasedataProp(name, type, words[1]));
            } else if ("billstatus".equals(words[0])) {
                type.getProperties().put(name, new BillStatusProp(name, type));
            } else if ("basedata".equals(words[0])) {
                type.getProperties().put(name, new BasedataProp(name, type, words[1], org));
            } else if ("combo".equals(words[0])) {
                List<ComboItem> items = new ArrayList<>();
                for (int i = 1; i < words.length; i++) {
                    String[] item = words[i].split(":", 2);
                    items.add(new ComboItem(new LocaleString(item.length > 1 ? item[1] : item[0]), item[0]));
                }
                type.getProperties().put(name, new ComboProp(name, type, items));
            } else if ("itemclass".equals(words[0])) {
                type.getProperties().put(name, new ItemClassProp(name, type, words[1]));
            } else if ("itemclasstype".equals(words[0])) {
                type.getProperties().put(name, new ItemClassTypeProp(name, type, Arrays.asList(words).subList(1, words.length)));
            } else if ("mulbasedata".equals(words[0])) {
                type.getProperties().put(name, new MulBasedataProp(name, type, words[1]));
            } else {
                type.getProperties().put(name, new DynamicProperty(name, words[0], type));
            }
            if (spec.endsWith(" must")) {
                ((DynamicProperty) type.getProperties().get(name)).setMustInput(true);
            }
            Matcher defaultValue = DEFAULT.matcher(spec);
            if (defaultValue.find()) {
                ((DynamicProperty) type.getProperties().get(name)).setDefaultValue(defaultValue.group(1));
            }
        }
    }
}
