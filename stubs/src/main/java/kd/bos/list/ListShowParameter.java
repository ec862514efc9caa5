/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;
import kd.bos.tree.TreeFilterParameter;

/** Opens the list of a form (billFormId); a lookup list picks records for an F7 field. */
public class ListShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect;
    private Long useOrgId = 0L;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private TreeFilterParameter treeFilterParameter = new TreeFilterParameter();
    private Object[] selectedRows;
    private transient kd.bos.form.field.BasedataEdit lookupEdit;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public Long getUseOrgId() {
        return useOrgId;
    }

    public void setUseOrgId(Long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public TreeFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public void setTreeFilterParameter(TreeFilterParameter treeFilterParameter) {
        this.treeFilterParameter = treeFilterParameter;
    }

    /** The F7 field that opened this lookup list, which takes the picked record (stand-in only). */
    public kd.bos.form.field.BasedataEdit getLookupEdit() {
        return lookupEdit;
    }

    public void setLookupEdit(kd.bos.form.field.BasedataEdit lookupEdit) {
        this.lookupEdit = lookupEdit;
    }

    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }
}
