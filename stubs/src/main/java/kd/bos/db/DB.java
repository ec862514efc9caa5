/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;

/**
 * Runs the plug-ins' SQL on one in-memory H2 database per JVM, whose tables are created from
 * schema.sql on the class path on first use. Every route reaches the same database.
 */
public class DB {
    private static Connection connection;
    private static long changes;

    /** The database, created on first use (stand-in only). */
    public static synchronized Connection connection() {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection("jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1;MODE=MSSQLServer");
                createTables();
            }
            return connection;
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** How many times SQL has changed the data (stand-in only): the data store reads its tables again after a change. */
    public static synchronized long changes() {
        return changes;
    }

    /** Tells that the data changed, by a write or a rollback (stand-in only). */
    public static synchronized void changed() {
        changes++;
    }

    /** Drops every table and creates them anew (for a host starting afresh; stand-in only). */
    public static synchronized void reset() {
        try (Statement statement = connection().createStatement()) {
            statement.execute("DROP ALL OBJECTS");
            createTables();
            changed();
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void createTables() throws SQLException, IOException {
        try (InputStream in = DB.class.getClassLoader().getResourceAsStream("schema.sql");
             Statement statement = connection.createStatement()) {
            if (in == null) {
                return;
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                text.write(buffer, 0, n);
            }
            for (String sql : new String(text.toByteArray(), StandardCharsets.UTF_8).split(";")) {
                if (!sql.trim().isEmpty()) {
                    statement.execute(sql);
                }
            }
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
        }
        return statement;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            String[] names = new String[meta.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = meta.getColumnLabel(i + 1).toLowerCase();
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < names.length; i++) {
                    row.put(names[i], rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return new DataSet(rows, names);
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.executeUpdate();
            changed();
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }
}
