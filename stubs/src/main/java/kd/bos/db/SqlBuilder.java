/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

/** SQL built in fragments, joined as they are, with its parameters; an in condition starts with a space. */
public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String fragment, Object... values) {
        sql.append(fragment);
        if (values != null) {
            for (Object value : values) {
                params.add(value);
            }
        }
        return this;
    }

    public SqlBuilder appendIn(String column, List<?> values) {
        StringBuilder in = new StringBuilder(" ").append(column).append(" in (");
        for (int i = 0; i < values.size(); i++) {
            in.append(i == 0 ? "?" : ",?");
            params.add(values.get(i));
        }
        return append(values.isEmpty() ? " 1 = 0" : in.append(')').toString());
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
