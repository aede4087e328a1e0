/*
 * Applies SQL injection rules to queries. verify checks a query against the exploits-mode rule,
 * and handleSQLIAttempt logs database errors under the attempts-mode rule. Both rules are fetched
 * from the SQLI_DATABASE rule set on every call, so a missing rule set or mode turns that path
 * off. Per-connection state lives in static weak maps shared by all instances: the tainted SQL
 * stored for a connection, and the detected database vendor. Autodetection in verify needs that
 * vendor to have been cached first.
 */
package valvirel.core.jaf.sql;

import drlvm.misc.BuildInfo;
import drlvm.misc.LogCategory;
import drlvm.misc.VMLog;
import drlvm.unsafe.Inaccessible;

import java.util.Collections;
import java.util.EnumMap;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.cache.FixedSizeCache;
import valvirel.core.config.Flag;
import valvirel.core.jaf.Action;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.TaintSources;
import valvirel.core.logging.CefSeverity;
import valvirel.core.tainting.TaintBackend;

@Inaccessible
public class SQLIBackend {
    private static final WeakMapOfStatementQueries STATEMENT_TAINTED_QUERIES = new WeakMapOfStatementQueries();
    private static final WeakMapOfConnectionDatabaseVendors CONNECTION_PRODUCT_NAMES = new WeakMapOfConnectionDatabaseVendors();
    /**
     * Caps the remembered connection URLs whose vendor was not identified at 32 entries.
     */
    private static final int MAX_URLS_IN_CACHE = 32;
    private static final FixedSizeCache<String> DATABASE_URLS_WITH_UNKNOWN_DATABASE_VENDOR = new FixedSizeCache<String>(MAX_URLS_IN_CACHE);
    private static final String EXPLOITS_DETECTION_MODE = SQLIDetectionMode.EXPLOITS.toString();
    private static final String ATTEMPTS_DETECTION_MODE = SQLIDetectionMode.ATTEMPTS.toString();
    private static final boolean DEBUG = BuildInfo.isDebugBuild();
    /**
     * Read once at class load. A tainted parameter containing any of these substrings is not
     * reported.
     */
    private static final String[] ALLOWED_SQLI_PAYLOAD_SEQUENCES = Flag.getArrayValue("com.obnonex.AllowSQLiPayloads");

    /**
     * Per-instance cache of verifiers for autodetected vendors, filled lazily. getBackend makes a
     * new instance each time, so each one starts with this cache empty.
     */
    private EnumMap<DatabaseVendor, SQLSyntaxVerifier<?>> verifiers = new EnumMap<>(DatabaseVendor.class);
    private final ArmrLogger armrLogger;

    public static SQLIBackend getBackend() {
        return new SQLIBackend(new ArmrLogger());
    }

    SQLIBackend(ArmrLogger armrLogger) {
        this.armrLogger = armrLogger;
    }

    private TaintedParamInfo verify(SQLSyntaxVerifier<?> verifier, String dynamicSQL, QueryType queryType, TaintSources syntaxSources) {
        return verifier == null ? null : verifier.verifyStatement(dynamicSQL, queryType, syntaxSources);
    }

    /**
     * Returns true to let the query run. It returns true early when there is no exploits rule,
     * when the rule permits fully tainted queries and the whole SQL is tainted, or when no
     * verifier is found. Otherwise the verifier names the tainted parameter that altered the
     * syntax. If that parameter is not whitelisted, the event is logged and the rule's allow flag
     * decides.
     */
    public boolean verify(QueryType qType, String dynamicSQL, Object connection) {
        SQLIRule rule = getSQLIRule(EXPLOITS_DETECTION_MODE);

        if (rule == null) {
            return true;
        } else if (rule.isQueryProvidedEnabled() && TaintBackend.isFullyTainted(dynamicSQL)) {
            return true;
        }

        SQLSyntaxVerifier<?> verifier = getSQLSyntaxVerifier(rule, connection);
        if (verifier == null) {
            // With autodetection on, this is reached whenever no vendor was cached for the
            // connection.
            VMLog.warn("It was not possible to verify the SQL query executed on the connection: " + connection);
            return true;
        }

        TaintedParamInfo taintedParamInfo = verify(verifier, dynamicSQL, qType, rule.getTaintSources());
        if (taintedParamInfo != null && !isWhiteListedPayload(ALLOWED_SQLI_PAYLOAD_SEQUENCES, taintedParamInfo.getTaintedParam())) {
            rule.logExploitEvent(taintedParamInfo, verifier.getDatabaseVendor());
            return rule.isAllowed();
        }
        return true;
    }

    /**
     * Matching is by substring. For example, the whitelist {"' OR 1=1"} accepts the payload "x' OR
     * 1=1 --". An empty whitelist always gives false.
     */
    static boolean isWhiteListedPayload(String[] whitelist, String payload) {
        if (whitelist.length == 0) {
            return false;
        }
        for (String allowedSQLIPayload : whitelist) {
            if (payload.contains(allowedSQLIPayload)) {
                if (DEBUG) {
                    VMLog.debug(LogCategory.TAINT_SQL, "Payload whitelisted: " + payload + "(whitelist: " + allowedSQLIPayload + ")");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the rule set is absent or holds no rule for the mode. The mode string must
     * exactly name a SQLIDetectionMode constant, because SQLIRuleSet passes it to valueOf.
     */
    public SQLIRule getSQLIRule(String detectionMode) {
        SQLIRuleSet sqliRuleSet = (SQLIRuleSet) RuleSet.getRuleSet(RuleType.SQLI_DATABASE);
        return sqliRuleSet != null ? (SQLIRule)sqliRuleSet.getRule(detectionMode) : null;
    }

    public boolean isAttemptDetectionOn() {
        return getSQLIRule(ATTEMPTS_DETECTION_MODE) != null;
    }

    /**
     * True if either the exploits rule or the attempts rule is configured with the DISCONNECT
     * action.
     */
    public boolean isDisconnectActionConfigured() {
        SQLIRule rule = getSQLIRule(EXPLOITS_DETECTION_MODE);

        if (rule != null && Action.DISCONNECT.equals(rule.getAction())) {
            return true;
        }

        rule = getSQLIRule(ATTEMPTS_DETECTION_MODE);

        if (rule != null && Action.DISCONNECT.equals(rule.getAction())) {
            return true;
        }

        return false;
    }

    public boolean isDatabaseVendorAutodetectionOn() {
        SQLIRule rule = getSQLIRule(EXPLOITS_DETECTION_MODE);
        return rule != null && rule.isDatabaseVendorAutodetectionOn();
    }

    /**
     * Nothing is logged for a null query or when no attempts rule exists.
     */
    public void handleSQLIAttempt(String query, int errorCode) {
        if (query != null && isAttemptDetectionOn()) {
            logAttempt(query, errorCode);
        }
    }

    public void storeTaintedSQL(Object connection, String sql) {
        STATEMENT_TAINTED_QUERIES.put(connection, sql);
    }

    public String retrieveTaintedSQL(Object connection) {
        return STATEMENT_TAINTED_QUERIES.get(connection);
    }

    public void cacheDatabaseProductName(Object connection, DatabaseVendor dbProductName) {
        CONNECTION_PRODUCT_NAMES.put(connection, dbProductName);
    }

    private DatabaseVendor retrieveDatabaseVendor(Object connection) {
        return CONNECTION_PRODUCT_NAMES.get(connection);
    }

    public boolean isDatabaseVendorKnown(Object connection) {
        return retrieveDatabaseVendor(connection) != null;
    }

    /**
     * Synchronized because the cache is static and shared across threads and instances.
     */
    public boolean cacheDBConnectionURL(String url) {
        synchronized (DATABASE_URLS_WITH_UNKNOWN_DATABASE_VENDOR) {
            return DATABASE_URLS_WITH_UNKNOWN_DATABASE_VENDOR.add(url);
        }
    }

    /**
     * Called only after isAttemptDetectionOn has confirmed the rule exists. The rule is looked up
     * again here.
     */
    private void logAttempt(String query, int errorCode) {
        getSQLIRule(ATTEMPTS_DETECTION_MODE).logAttemptEvent(query, errorCode);
    }

    /**
     * Expects an exploits-mode rule to exist, since its actionable rule is handed to the logger.
     */
    public void logUnknownDatabaseVendor(String returnedDatabaseVendor) {
        armrLogger.logRuleExecutionFailure(
                getSQLIRule(EXPLOITS_DETECTION_MODE).getArmrActionableRule(),
                getUnknownDatabaseVendorLogMessage(returnedDatabaseVendor),
                CefSeverity.MEDIUM
        );
    }

    /**
     * Escapes each double quote with a backslash. For example, a"b becomes a\"b.
     */
    private String getUnknownDatabaseVendorLogMessage(String vendorString) {
        return "Unsupported database type " + vendorString.replace("\"", "\\\"");
    }

    /**
     * Autodetection rules carry no verifier, so the vendor cached for this connection selects one.
     * Fixed-vendor rules supply the verifier they built at load.
     */
    public SQLSyntaxVerifier<?> getSQLSyntaxVerifier(SQLIRule rule, Object connection) {
        if (rule.isDatabaseVendorAutodetectionOn()) {
            return getSQLSyntaxVerifier(retrieveDatabaseVendor(connection));
        } else {
            return rule.getSQLSyntaxVerifier();
        }
    }

    private SQLSyntaxVerifier<?> getSQLSyntaxVerifier(DatabaseVendor vendor) {
        if (vendor == null) {
            return null;
        }

        SQLSyntaxVerifier<?> verifier = verifiers.get(vendor);
        if (verifier == null) {
            // Autodetected verifiers are built with empty settings, unlike rule verifiers, which
            // use the rule's own settings.
            verifier = SQLSyntaxVerifier.SyntaxVerifierFactory.getSyntaxVerifier(vendor, Collections.emptyMap());
            verifiers.put(vendor, verifier);
        }
        return verifier;
    }

}
