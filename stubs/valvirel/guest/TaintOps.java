// Stand-in for guest classes the recompiler rewrites (InetAddress, a JDBC driver's Connection and
// Statement, java.io.File, StringConcatFactory) when they handle tainted input: each operation
// makes the calls the rewritten class would make into the agent.
package guest;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.Arrays;

import valvirel.core.dns.CommonDNSLookupTrampolineImpl;
import valvirel.core.file.FileTrampolineImpl;
import valvirel.core.jaf.sql.QueryType;
import valvirel.core.sql.CommonSQLTrampolineImpl;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;

/**
 * Each operation runs the hook the rewritten class calls, throws where the hook refuses, and only
 * then does the plain operation.
 */
public final class TaintOps {

    private TaintOps() {
    }

    /** dnsLookup host: InetAddress.getByName. */
    public static void dnsLookup(String[] args) throws UnknownHostException {
        if (!new CommonDNSLookupTrampolineImpl().lookupEvent(args[0])) {
            throw new UnknownHostException(args[0]);
        }
        System.out.println(InetAddress.getByName(args[0]));
    }

    /**
     * sqlQuery product fixed input [rest [errorCode]]: Statement.executeQuery(fixed + input + rest)
     * on a connection to the database product (e.g. MySQL), input tainted as a request parameter.
     * With errorCode the database fails the query with that code.
     */
    public static void sqlQuery(String[] args) throws SQLException {
        CommonSQLTrampolineImpl hooks = new CommonSQLTrampolineImpl();
        // No database is reached: the connection is a lambda that only prints, and the query is
        // never executed, unlike Statement.executeQuery.
        AutoCloseable connection = () -> System.out.println("connection to " + args[0] + " closed");
        hooks.connectionEvent(connection, args[0], "jdbc:" + args[0].toLowerCase() + ":stand-in");
        String sql = concat(args[1], tainted(args[2]), args.length > 3 ? args[3] : "");
        if (!hooks.queryEvent(QueryType.STATEMENT, sql, connection)) {
            throw new SQLException("SQL injection refused: " + sql);
        }
        if (args.length > 4) {
            // The failure is built here, with SQL state 42000, not reported by a driver.
            SQLException e = new SQLException("syntax error in: " + sql, "42000", Integer.parseInt(args[4]));
            hooks.errorEvent(null, sql, e.getErrorCode(), connection);
            throw e;
        }
        System.out.println("query runs: " + sql);
    }

    /** openTaintedPath fixed [input]: new FileInputStream(fixed + input), input tainted as a request parameter. */
    public static void openTaintedPath(String[] args) throws Exception {
        String path = args.length > 1 ? concat(args[0], tainted(args[1])) : args[0];
        if (!new FileTrampolineImpl().pathEvent(path)) {
            throw new SecurityException("path traversal refused: " + path);
        }
        try (FileInputStream in = new FileInputStream(path)) {
            System.out.println("opened " + path + " (" + in.available() + " bytes)");
        }
    }

    private static String tainted(String input) {
        return TaintBackend.newTaintedString(input, new TaintData(TaintSource.HTTP_SERVLET, TaintDescription.getHttpServletMetadata()));
    }

    /** String concatenation as the rewritten StringConcatFactory does it: the parts' taint moves along, a null part is "null". */
    static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        TaintData[] taint = new TaintData[0];
        boolean isTainted = false;
        for (String part : parts) {
            part = String.valueOf(part);
            TaintData[] partTaint = TaintBackend.getTaintData(part);
            taint = Arrays.copyOf(taint, sb.length() + part.length());
            if (partTaint != null) {
                System.arraycopy(partTaint, 0, taint, sb.length(), part.length());
                isTainted = true;
            }
            sb.append(part);
        }
        return isTainted ? TaintBackend.newTaintedString(sb.toString(), taint) : sb.toString();
    }
}
