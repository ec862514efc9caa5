/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.db.tx;

import java.sql.SQLException;

import kd.bos.db.DB;

/** A transaction on the stand-in database: committed on close unless marked for rollback. */
public class TXHandle implements AutoCloseable {
    private boolean rollback;

    TXHandle() {
        try {
            DB.connection().setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        try {
            if (rollback) {
                DB.connection().rollback();
                DB.changed();
            } else {
                DB.connection().commit();
            }
            DB.connection().setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
