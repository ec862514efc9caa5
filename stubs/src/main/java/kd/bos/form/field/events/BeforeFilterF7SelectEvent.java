/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/** An F7 about to open from a filter-panel column: the referenced entity, its filters and custom params. */
public class BeforeFilterF7SelectEvent {
    private final String fieldName;
    private final String refEntityId;
    private final List<QFilter> qfilters = new ArrayList<>();
    private final Map<String, Object> customParams = new HashMap<>();

    public BeforeFilterF7SelectEvent(String fieldName, String refEntityId) {
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void addCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
