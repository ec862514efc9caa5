/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Map;

public class LocaleString implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    public static LocaleString fromMap(Map<String, Object> map) {
        Object value = map == null || map.isEmpty() ? null : map.values().iterator().next();
        return new LocaleString(value == null ? null : value.toString());
    }

    @Override
    public String toString() {
        return value;
    }
}
