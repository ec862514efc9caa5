/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Rows read at once from the store or the database. */
public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows = new ArrayList<>();
    private final String[] fieldNames;

    public DataSet(List<Map<String, Object>> rows, String[] fieldNames) {
        for (Map<String, Object> row : rows) {
            this.rows.add(new Row(row));
        }
        this.fieldNames = fieldNames;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public RowMeta getRowMeta() {
        return new RowMeta(fieldNames);
    }

    @Override
    public void close() {
    }
}
