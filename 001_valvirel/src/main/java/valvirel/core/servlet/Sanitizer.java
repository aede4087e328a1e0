/*
 * match classifies a value by trying the malicious patterns in order and then the safe pattern.
 * logAndSanitize finds the sanitization rule for the request URI, decides from the class and the
 * rule whether to log, and maps the rule's action to a result. The results for several values of
 * one input are folded into the most severe one. LoggingDetails carries where a value came from
 * into the logged event.
 */
package valvirel.core.servlet;

import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrRuleType;
import renlera.api.sanitization.ArmrSanitization;

import java.util.regex.Pattern;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.sanitization.SanitizationRuleStorage;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefLogUtils;
import valvirel.core.logging.Extensions;

/**
 * Classifies request values for the sanitization rules. A value holding markup, script, SQL, shell
 * or path traversal syntax is malicious; one of letters, digits, spaces and plain punctuation is
 * safe; anything else is undetermined, and the rule of the request URI says whether that is safe.
 */
public final class Sanitizer {

    /**
     * Declared from least to most severe. The array form of logAndSanitize compares by this order,
     * so reordering would change which result wins.
     */
    public enum SanitizerResult {
        PASS,
        DETECTED,
        ATTACK
    }

    /**
     * CASE_INSENSITIVE makes "UNION SELECT" and "<SCRIPT" match, and DOTALL lets ".*" in the SQL
     * pattern span line breaks.
     */
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;

    /**
     * Order matters, because the first pattern found anywhere in the value names the reason: "<a
     * href='../x'>" is reported as markup, not path traversal.
     */
    private static final Sanitizer[] MALICIOUS = {
            new Sanitizer("markup", "<\\s*[a-z!/?]|javascript\\s*:|\\bon[a-z]+\\s*="),
            new Sanitizer("sql", "'.*(--|#|/\\*)|'\\s*(or|and)\\s|\\bunion\\s+(all\\s+)?select\\b|;\\s*(drop|delete|insert|update|shutdown)\\b"),
            new Sanitizer("shell", "[;&|`]\\s*(rm|cat|sh|bash|wget|curl|nc)\\b|\\$\\("),
            new Sanitizer("path traversal", "\\.\\.[/\\\\]"),
    };

    /**
     * This must match the whole value, and the empty string matches. "/" is allowed here, but
     * "../" is caught earlier by the path traversal pattern.
     */
    static final Sanitizer SAFE = new Sanitizer("safe", "[\\p{L}\\p{N}\\s.,:!?@_+/-]*");

    /**
     * Its pattern is never used for matching; this instance is only compared by identity.
     */
    static final Sanitizer UNDETERMINED = new Sanitizer("undetermined", "");

    private final String name;
    private final Pattern pattern;

    private Sanitizer(final String name, final String regex) {
        this.name = name;
        this.pattern = Pattern.compile(regex, FLAGS);
    }

    boolean isSafe() {
        return this == SAFE;
    }

    static Sanitizer match(final String value) {
        // A null value counts as safe and is never logged.
        if (value == null) {
            return SAFE;
        }
        for (Sanitizer sanitizer : MALICIOUS) {
            if (sanitizer.pattern.matcher(value).find()) {
                return sanitizer;
            }
        }
        // Example: "hello world." is SAFE. "a;b" matches no malicious pattern, but ';' is outside
        // the safe set, so it is UNDETERMINED. "1' OR 1=1" is sql.
        return SAFE.pattern.matcher(value).matches() ? SAFE : UNDETERMINED;
    }

    private static SanitizationRuleStorage storage() {
        return ArmrRules.getRulesFor(ArmrRuleType.SANITIZATION);
    }

    static boolean isSanitizationEnabled() {
        final SanitizationRuleStorage storage = storage();
        return storage != null && !storage.isEmpty();
    }

    static SanitizerResult logAndSanitize(final String[] values, final LoggingDetails details, final String uri) {
        SanitizerResult result = SanitizerResult.PASS;
        for (String value : values) {
            // Every value is checked and logged, even after an ATTACK, and an empty array gives
            // PASS.
            final SanitizerResult r = logAndSanitize(value, details, uri);
            if (r.compareTo(result) > 0) {
                result = r;
            }
        }
        return result;
    }

    /**
     * A malicious value, or an undetermined one under a rule that does not hold them safe, is
     * logged; it is an ATTACK when the rule protects.
     */
    static SanitizerResult logAndSanitize(final String value, final LoggingDetails details, final String uri) {
        final SanitizationRuleStorage storage = storage();
        final ArmrSanitization rule = storage == null ? null : storage.findRule(uri);
        // With no rules, or no rule for this URI, the value is not classified at all.
        if (rule == null) {
            return SanitizerResult.PASS;
        }
        final Sanitizer sanitizer = match(value);
        final CefEvent event;
        // UNDETERMINED is tested first because its isSafe is also false; its handling follows the
        // rule's own setting instead of counting as malicious.
        if (sanitizer == UNDETERMINED && !rule.getUndetermined().isSafe().toBoolean()) {
            event = SanitizationRuleStorage.buildUndeterminedCEFEvent(rule);
        } else if (sanitizer != UNDETERMINED && !sanitizer.isSafe()) {
            event = storage.buildSanitizationCEFEvent(rule);
        } else {
            return SanitizerResult.PASS;
        }
        // The event is built either way but committed only when the rule asks for logging, and the
        // result does not depend on logging.
        if (ArmrRuleReader.shouldLog(rule)) {
            event.addExtension(Extensions.REASON, sanitizer.name);
            event.addExtension(Extensions.COMPONENT_NAME, details.toString());
            event.addExtension(Extensions.PAYLOAD, value);
            CefLogUtils.writeHttpMetadataExtensions(event);
            event.commit();
        }
        // Example: a malicious value under a rule whose action is PROTECT gives ATTACK; under any
        // other action it gives DETECTED.
        return rule.getAction().getActionType() == ArmrActionType.PROTECT ? SanitizerResult.ATTACK : SanitizerResult.DETECTED;
    }

    /**
     * Where a value was found: a label for the request input, then the field or map key last
     * reached while walking it.
     */
    public static final class LoggingDetails {
        private final String label;
        /**
         * Each update overwrites this, so only the last place reached is reported.
         */
        private String location;

        public LoggingDetails() {
            this("request body");
        }

        public LoggingDetails(final String label) {
            this.label = label;
        }

        void update(final Object owner, final String location) {
            // owner must not be null. Example: after update(owner, objectField("id")) on a default
            // instance, toString gives "request body, field id of " followed by the owner's class
            // name.
            this.location = location + " of " + owner.getClass().getName();
        }

        @Override
        public String toString() {
            return location == null ? label : label + ", " + location;
        }

        static String requestParameter(final String name) {
            return "request parameter " + name;
        }

        static String requestParameterMap(final String name) {
            return "request parameter map entry " + name;
        }

        static String requestParameterValues(final String name) {
            return "request parameter values " + name;
        }

        static String requestPathVariable(final String name) {
            return "request path variable " + name;
        }

        static String multipartFormDataParameter(final String name) {
            return "multipart form data parameter " + name;
        }

        static String mapKey(final String key) {
            return "map key " + key;
        }

        static String objectField(final String name) {
            return "field " + name;
        }
    }
}
