/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.form.control;

public class EntryState {
    private int[] selectedRows = new int[0];

    public int[] getSelectedRows() {
        return selectedRows;
    }

    void setSelectedRows(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }
}
