/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity;

/** What EntityTypeUtil.createFilterColumns offers for an entity. */
public class GetFilterFieldsParameter {
    private final MainEntityType mainEntityType;
    private boolean onlyMainEntityField;

    public GetFilterFieldsParameter(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public boolean isOnlyMainEntityField() {
        return onlyMainEntityField;
    }

    public void setOnlyMainEntityField(boolean onlyMainEntityField) {
        this.onlyMainEntityField = onlyMainEntityField;
    }

    /** Form-file fields have no product-mode variants. */
    public void setbCompatibleProductMode(boolean compatibleProductMode) {
    }

    /** Every form-file field has a column, so no field lacks an alias. */
    public void setNeedAliasEmptyFieldProp(boolean needAliasEmptyFieldProp) {
    }
}
