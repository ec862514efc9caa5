/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The rows an import read, before they become records; a plug-in may cancel rows with a message. */
public class InitImportDataEventArgs {
    private final List<Map<String, Object>> sourceDataList;
    private final List<String> cancelMessages = new ArrayList<>();

    public InitImportDataEventArgs(List<Map<String, Object>> sourceDataList) {
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    public void addCancelMessage(int row, int entryRow, int column, String message) {
        cancelMessages.add(row + "," + entryRow + ": " + message);
    }

    /** The cancelled rows as "row,entryRow: message" (stand-in only). */
    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
