/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean multiSelect, int selectedRowsMode) {
        return createShowListForm(formId, multiSelect);
    }

    /** The F7 list of an entity, picking one record or several. */
    public static ListShowParameter createShowListForm(String formId, boolean multiSelect) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_listf7");
        lsp.setBillFormId(formId);
        lsp.setLookUp(true);
        lsp.setMultiSelect(multiSelect);
        return lsp;
    }
}
