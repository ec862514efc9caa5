/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.FormView;

/** The base of list views. */
public abstract class AbstractListView extends FormView {
    protected AbstractListView(FormShowParameter parameter, FormMetadata meta) {
        super(parameter, meta);
    }

    /** The list's form. */
    public String getEntityTypeId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }
}
