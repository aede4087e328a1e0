/*
 * Decides whether a native file path may be used. A matching file-native rule's own verdict wins
 * and is logged. Without a rule, the path is refused and logged only when a native whitelist
 * exists, and allowed otherwise. Nothing is cached, so every call repeats the rule lookup.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionType;

import valvirel.core.jaf.search.NativeRuleTree;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;

public abstract class UncachedNativeSecurityInterceptor {

    public static boolean isAllowed(String path) {
        // The lookup result is cast to FileRule, so anything registered under FILE_NATIVE must be
        // a file rule.
        final FileRule rule = (FileRule) RuleSet.getRule(RuleType.FILE_NATIVE, path);

        if(rule != null) {
            rule.logEvent(path);
            return rule.isAllowed();
        }

        // With no matching rule and no whitelist the default is to allow; once a whitelist is
        // present, every unlisted path is rejected.
        if(NativeRuleTree.isNativeWhitelistPresent()) {
            logReject(path);
            return false;
        } else {
            return true;
        }
    }

    /**
     * The rejection event records a protect action, the path and high severity.
     */
    private static void logReject(String path) {
        final String ruleFeature = RuleType.FILE_NATIVE.getReadableName();
        final String message = path + " is not on the whitelist";

        final CefEvent event = new CefEvent("ExampleVendor", ruleFeature, "2.0",
                message, CefEventType.EXECUTE_RULE, CefSeverity.HIGH);
        event.addExtension("act", ArmrActionType.PROTECT.getName().toString());
        event.addExtension("path", path);

        event.commit();
    }
}
