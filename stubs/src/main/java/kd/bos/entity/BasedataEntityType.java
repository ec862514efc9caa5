/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity;

import java.util.List;

import kd.bos.metadata.form.FormMetadata;

/** The type of a base-data entity, with the controllers its form file registers. */
public class BasedataEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    public BasedataEntityType(String name) {
        super(name);
    }

    public List<String> getBasedataControllersProp() {
        FormMetadata meta = FormMetadata.get(getName());
        return meta == null ? new java.util.ArrayList<>() : meta.getControllers();
    }
}
