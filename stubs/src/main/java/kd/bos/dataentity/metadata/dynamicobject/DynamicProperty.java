/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/** A plain field: text, combo, checkbox, date, number. */
public class DynamicProperty implements IDataEntityProperty, Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String kind;
    private final IDataEntityType parent;
    private boolean mustInput;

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

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public String toString() {
        return name;
    }
}
