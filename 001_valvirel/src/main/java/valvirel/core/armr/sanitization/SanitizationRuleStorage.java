/*
 * Holds sanitization rules keyed by each URI path they list, and answers lookups with the exact
 * URI's rule or else the catch-all URI's rule. A rule is accepted only if none of its URIs is
 * already taken; commit then logs a link per stored entry, and clear resets each rule's event
 * limits before emptying the map. It also builds the execution events reported when a payload is
 * classified as malicious or cannot be classified.
 */
package valvirel.core.armr.sanitization;

import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.api.sanitization.ArmrSanitization;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;
import valvirel.core.utils.ObjectsUtils;

public class SanitizationRuleStorage extends ArmrBoundedRuleStorage<ArmrSanitization> {
    public static final String DEFAULT_SANITIZATION_MESSAGE = "A payload has been classified as malicious";
    public static final String DEFAULT_UNDETERMINED_MESSAGE = "A payload could not be classified";
    private final Map<String, ArmrSanitization> sanitizationRules = new HashMap<String, ArmrSanitization>();

    public SanitizationRuleStorage(ArmrLogger logger) {
        super(logger);
    }

    /**
     * Example: with rules stored under "/a" and the catch-all URI, "/a" returns its own rule and
     * "/b" returns the catch-all rule.
     */
    public ArmrSanitization findRule(String resourceUri) {
        // may be null when neither the URI nor the catch-all URI has a rule
        return sanitizationRules.containsKey(resourceUri) ?
                sanitizationRules.get(resourceUri) :
                sanitizationRules.get(ArmrSanitization.ANY_URI.toString());
    }

    @Override
    public boolean addRule(ArmrSanitization rule) {
        for (ArmrObject armrUriObject: rule.getUriPaths().getArmrObjects()) {
            String uri = armrUriObject.toString();
            // A URI may belong to only one rule; a second rule naming an already-mapped URI is
            // refused and logged as skipped, and the URIs it mapped before are let go.
            if (sanitizationRules.containsKey(uri)) {
                // Removal goes by instance identity over all entries, so URIs this rule mapped
                // earlier in the loop are dropped; for a rule listing "/a" then "/b" where "/b" is
                // already held, "/a" is put and then removed before false is returned.
                for (Iterator<ArmrSanitization> mapped = sanitizationRules.values().iterator(); mapped.hasNext();) {
                    if (mapped.next() == rule) {
                        mapped.remove();
                    }
                }
                logger.logRuleLinkSkipped(rule, "Duplicate Sanitization rule detected");
                return false;
            }
            sanitizationRules.put(uri, rule);
        }
        return true;
    }

    @Override
    public boolean isEmpty() {
        return sanitizationRules.isEmpty();
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ArmrRuleType.SANITIZATION;
    }

    @Override
    public boolean commit() {
        // Entries, not distinct rules, are walked, so a rule stored under three URIs is logged
        // three times.
        for (ArmrSanitization rule: sanitizationRules.values()) {
            logger.logRuleLink(rule);
        }
        return true;
    }

    @Override
    public void clear() {
        for (ArmrSanitization rule: sanitizationRules.values()) {
            // Limits are cleared while the map still holds the rules; emptying it first would
            // leave them untouched.
            CefEventLimits.clear(rule);
        }
        sanitizationRules.clear();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SanitizationRuleStorage)) {
            return false;
        }
        final SanitizationRuleStorage other = (SanitizationRuleStorage) obj;
        return ObjectsUtils.equals(this.sanitizationRules, other.sanitizationRules);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(sanitizationRules);
    }

    public CefEvent buildSanitizationCEFEvent(ArmrSanitization rule) {
        return logger.buildRuleExecutionEvent(rule, DEFAULT_SANITIZATION_MESSAGE, CefEventLimits.isAboveLimit(rule));
    }

    public static CefEvent buildUndeterminedCEFEvent(ArmrSanitization rule) {
        // Built directly rather than through the logger, which lets this method stay static;
        // severity comes from the rule action's severity text.
        CefEvent event = new CefEvent(
                rule,
                CefEventType.EXECUTE_RULE,
                CefSeverity.fromString(rule.getAction().getSeverity().toString()),
                CefEventLimits.isAboveLimit(rule));
        event.addExtension("msg", DEFAULT_UNDETERMINED_MESSAGE);
        return event;
    }

}
