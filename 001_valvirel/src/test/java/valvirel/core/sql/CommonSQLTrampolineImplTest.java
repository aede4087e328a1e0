/*
 * Checks the SQL injection hooks of CommonSQLTrampolineImpl against rules loaded through
 * TestRules. A connection is first reported with connectionEvent, so the hooks learn its database
 * product. After that, queryEvent decides for each query whether it runs (true) or is refused
 * (false), and errorEvent reports a failed query by statement object or by SQL text. Event counts
 * taken before and after each call show which rule logged, and closing the shared connection sets
 * the closed field, so a test can see whether the hooks disconnected.
 */
package valvirel.core.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import valvirel.core.TestRules;
import valvirel.core.jaf.sql.QueryType;

class CommonSQLTrampolineImplTest {
    /**
     * Every query is this prefix, the tainted input, then a closing quote, so input holding a lone
     * quote ends the string literal early.
     */
    private static final String SELECT = "SELECT * FROM u WHERE n='";

    private final CommonSQLTrampolineImpl hooks = new CommonSQLTrampolineImpl();
    private boolean closed;
    /**
     * Closing this connection sets closed, the only way the tests see a disconnect.
     */
    private final AutoCloseable connection = () -> closed = true;

    private boolean query(String input) {
        // Only the input span is marked tainted, so the hooks judge just that part of the SQL.
        return hooks.queryEvent(QueryType.STATEMENT, TestRules.taint(SELECT, input, "'"), connection);
    }

    @Test
    void exploitsAreRefusedPerDetectedVendor() throws Exception {
        TestRules.load("sql(\"SqlProtect\") { database(any) injection(exploits) input(httprequest) protect() }");
        // Read two at a time: the product name a connection reports, then the vendor name the
        // event log must carry, e.g. "Microsoft SQL Server" is logged as databaseVendor=sqlserver.
        String[] products = {"MySQL", "mysql", "PostgreSQL", "postgresql", "Oracle", "oracle", "Microsoft SQL Server", "sqlserver"};
        for (int i = 0; i < products.length; i += 2) {
            String product = products[i];
            // Each vendor gets its own connection object; its close sets closed to false, since no
            // product name here is empty.
            AutoCloseable conn = () -> closed = product.isEmpty();
            hooks.connectionEvent(conn, product, "jdbc:test");
            long before = TestRules.events("databaseVendor=" + products[i + 1]);
            // A doubled quote stays inside the literal and runs; a quote-OR input is refused for
            // both query kinds, and only the refusal adds one vendor event.
            assertTrue(hooks.queryEvent(QueryType.STATEMENT, TestRules.taint(SELECT, "O''Brien", "'"), conn), product);
            assertFalse(hooks.queryEvent(QueryType.PREPARED_STATEMENT, TestRules.taint(SELECT, "' OR '1'='1", "'"), conn), product);
            assertEquals(before + 1, TestRules.events("databaseVendor=" + products[i + 1]), product);
        }
        hooks.connectionEvent(connection, "MySQL", "jdbc:test");
        long before = TestRules.events("SqlProtect");
        assertFalse(query("admin'-- "));
        assertFalse(query("x'; DROP TABLE u; --"));
        assertEquals(before + 2, TestRules.events("SqlProtect"));
        // The same text with no taint runs, so only tainted input can trigger the rule.
        assertTrue(hooks.queryEvent(QueryType.STATEMENT, SELECT + "' OR '1'='1'", connection));
        // Refusing a query under protect() did not close the connection.
        assertFalse(closed);
        AutoCloseable unknown = () -> closed = true;
        // With a product name the hooks do not know, this injection runs even under database(any).
        hooks.connectionEvent(unknown, "NoSuchDB", "jdbc:nosuch");
        assertTrue(hooks.queryEvent(QueryType.STATEMENT, TestRules.taint(SELECT, "' OR '1'='1", "'"), unknown));
    }

    @Test
    void detectLogsAndRuns() throws Exception {
        TestRules.load("sql(\"SqlDetect\") { database(postgresql) injection(exploits) input(httprequest) detect() }");
        long before = TestRules.events("SqlDetect");
        // detect() logs the injection once but still lets the query run.
        assertTrue(query("' OR '1'='1"));
        assertEquals(before + 1, TestRules.events("SqlDetect"));
    }

    @Test
    void attemptsAreLoggedAndDisconnect() throws Exception {
        TestRules.load("sql(\"SqlAttempts\") { database(mysql) injection(attempts) input(httprequest) protect() }");
        long before = TestRules.events("Error Code: 1064");
        // Under injection(attempts), an input that leaves the SQL malformed is not refused by
        // queryEvent.
        assertTrue(query("x' OR"));
        // An error reported with SQL text and no statement neither closes the connection nor
        // counts toward the one event below.
        hooks.errorEvent(null, SELECT + "x'", 1064, connection);
        assertFalse(closed);
        Object statement = new Object();
        // Records the tainted SQL against this statement object, so that a later error on the same
        // statement can be tied to tainted input.
        hooks.preparedEvent(statement, TestRules.taint(SELECT, "x' OR", "'"));
        // Only this error, reported through the prepared statement, logs error code 1064 once and
        // closes the connection.
        hooks.errorEvent(statement, null, 1064, connection);
        assertEquals(before + 1, TestRules.events("Error Code: 1064"));
        assertTrue(closed);
    }
}
