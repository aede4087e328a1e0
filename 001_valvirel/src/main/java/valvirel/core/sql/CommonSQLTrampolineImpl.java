/*
 * Runs the checks behind the JDBC hooks. connectionEvent fixes a connection's vendor, queryEvent
 * verifies SQL before it runs, and preparedEvent remembers the tainted SQL of a prepared statement
 * so that errorEvent can look it up when the database fails it. A refused query and a detected
 * attempt both end in disconnect, which closes the connection only when that action is configured.
 */
package valvirel.core.sql;

import drlvm.misc.VMLog;

import valvirel.core.jaf.sql.DatabaseVendor;
import valvirel.core.jaf.sql.QueryType;
import valvirel.core.jaf.sql.SQLIBackend;
import valvirel.core.tainting.TaintBackend;

/**
 * Hook bodies of the JDBC Connection and Statement classes. The agent does not see java.sql, so
 * connections and statements are plain objects; the rewritten class throws the SQLException when
 * an answer is false.
 */
public final class CommonSQLTrampolineImpl {

    // One backend for all hooks, so its verifiers are built once.
    private final SQLIBackend backend = SQLIBackend.getBackend();

    /**
     * A new connection: with vendor autodetection, its vendor is found from the database product
     * name. An unknown product is logged once per URL.
     */
    public void connectionEvent(final Object connection, final String databaseProductName, final String url) {
        // Nothing is done when detection is off or the vendor is already cached for this
        // connection, so the product name is looked up at most once per connection.
        if (!backend.isDatabaseVendorAutodetectionOn() || backend.isDatabaseVendorKnown(connection)) {
            return;
        }
        final DatabaseVendor vendor = getDatabaseVendor(databaseProductName);
        if (vendor != null) {
            backend.cacheDatabaseProductName(connection, vendor);
        } else if (backend.cacheDBConnectionURL(url)) {
            backend.logUnknownDatabaseVendor(databaseProductName);
        }
    }

    /**
     * SQL handed to a statement or to prepareStatement/prepareCall. Returns true to run it; a
     * refused query also ends the connection where a rule disconnects.
     */
    public boolean queryEvent(final QueryType queryType, final String sql, final Object connection) {
        if (backend.verify(queryType, sql, connection)) {
            return true;
        }
        disconnect(connection);
        return false;
    }

    /**
     * A statement prepared from tainted SQL keeps it, for a later failure of that statement.
     */
    public void preparedEvent(final Object statement, final String sql) {
        if (TaintBackend.isTainted(sql)) {
            backend.storeTaintedSQL(statement, sql);
        }
    }

    /**
     * The database failed the statement's query with errorCode: a tainted query is an attempt.
     * sql is null for a prepared statement.
     */
    public void errorEvent(final Object statement, final String sql, final int errorCode, final Object connection) {
        // For a prepared statement the SQL comes from what preparedEvent stored; if null comes
        // back, isTainted(null) is false and nothing happens.
        final String query = sql != null ? sql : backend.retrieveTaintedSQL(statement);
        if (TaintBackend.isTainted(query) && backend.isAttemptDetectionOn()) {
            backend.handleSQLIAttempt(query, errorCode);
            disconnect(connection);
        }
    }

    private void disconnect(final Object connection) {
        if (backend.isDisconnectActionConfigured() && connection instanceof AutoCloseable) {
            try {
                ((AutoCloseable) connection).close();
            } catch (Exception e) {
                // A failure to close is only logged, so the hook never throws into the JDBC call.
                VMLog.debug(e);
            }
        }
    }

    /**
     * The vendor of a JDBC product name such as "MySQL" or "Microsoft SQL Server", or null.
     */
    static DatabaseVendor getDatabaseVendor(final String databaseProductName) {
        // String.valueOf turns a null name into "null", so no null check is needed; e.g.
        // "DB2/LINUX" gives DB2, and "Microsoft SQL Server" lowercased contains "sql server".
        final String name = String.valueOf(databaseProductName).toLowerCase();
        if (name.startsWith("db2")) {
            return DatabaseVendor.DB2;
        }
        return name.contains("sql server") ? DatabaseVendor.SQLSERVER : DatabaseVendor.fromParameter(name);
    }
}
