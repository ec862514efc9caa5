/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/** The grid of an entry: its selected rows, the rows it hides and its hyperlinks. */
public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> listeners = new ArrayList<>();
    private final EntryState entryState = new EntryState();
    private final Set<Integer> hiddenRows = new LinkedHashSet<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    public kd.bos.entity.datamodel.IDataModel getModel() {
        return getView().getModel();
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    /** Hides rows from the user; the others are shown again. */
    public void hideRows(int... rows) {
        hiddenRows.clear();
        for (int row : rows) {
            hiddenRows.add(row);
        }
    }

    /** The rows hidden from the user (stand-in only). */
    public Set<Integer> getHiddenRows() {
        return hiddenRows;
    }

    /** The user selects rows (stand-in trigger). */
    public void selectRows(int... rows) {
        entryState.setSelectedRows(rows);
        if (rows.length > 0) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), rows[0]);
        }
    }

    /** The user clicks a hyperlink cell of a row (stand-in trigger). */
    public void clickHyperLink(String fieldName, int row) {
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        for (HyperLinkClickListener listener : new ArrayList<>(listeners)) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }
}
