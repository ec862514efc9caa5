/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.field.ComboItem;

/** A combo field with the items its form file lists. */
public class ComboProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private final List<ComboItem> comboItems;

    public ComboProp(String name, IDataEntityType parent, List<ComboItem> comboItems) {
        super(name, "combo", parent);
        this.comboItems = comboItems;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
