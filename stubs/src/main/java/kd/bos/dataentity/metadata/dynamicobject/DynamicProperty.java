/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/** A plain field: text, combo, checkbox, date, number. */
public class DynamicProperty implements IDataEntityProperty, Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String kind;
    private final IDataEntityType parent;
    private boolean mustInput;
    private String defaultValue;

    public DynamicProperty(String name, String kind, IDataEntityType parent) {
        this.name = name;
        this.kind = kind;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The field kind as the form file names it (stand-in only). */
    public String getKind() {
        return kind;
    }

    /** Whether a save needs a value here ("must" in the form file; stand-in only). */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The default the form file gives ("default=VALUE"; stand-in only). */
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** A new record's value: the form file's default, else 0 for a number, false for a check box, else none (stand-in only). */
    public Object getDefaultValue() {
        String text = defaultValue != null ? defaultValue : "integer".equals(kind) || "decimal".equals(kind) ? "0" : "checkbox".equals(kind) ? "false" : null;
        if (text == null) {
            return null;
        }
        return "integer".equals(kind) ? (Object) Integer.valueOf(text) : "decimal".equals(kind) ? new BigDecimal(text)
                : "checkbox".equals(kind) ? (Object) Boolean.valueOf(text) : text;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public String toString() {
        return name;
    }
}
