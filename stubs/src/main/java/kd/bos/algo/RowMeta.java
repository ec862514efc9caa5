/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.algo;

public class RowMeta {
    private final String[] fieldNames;

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    public String[] getFieldNames() {
        return fieldNames;
    }
}
