package valvirel.core.armr;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrRule;

import valvirel.core.env.Environment;
import valvirel.core.env.JarManifestHelper;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefLogUtils;
import valvirel.core.logging.CefSeverity;

/**
 * Used to log various ARMR-related events in CEF format.
 */
public class ArmrLogger {
    public static final String DEFAULT_APP_VERSION = "2.0";

    public static final String DEFAULT_APP_VENDOR = "ExampleVendor";
    private static final String ARMR_ENGINE_LABEL = "Engine";

    /**
     * Success events carry outcome=success, LOW severity and no stacktrace, and are committed
     * immediately.
     */
    public void logRuleLoad(ArmrRule rule) {
        newRuleSuccessEvent(rule, CefEventType.LOAD_RULE, CefSeverity.LOW).commit();
    }

    public void logRuleUnload(ArmrRule rule) {
        newRuleSuccessEvent(rule, CefEventType.UNLOAD_RULE, CefSeverity.LOW).commit();
    }

    public void logRuleLinkFailure(ArmrRule rule, String message, CefSeverity severity) {
        newRuleFailureEvent(rule, CefEventType.LINK_RULE, message, severity).commit();
    }

    public void logRuleLinkFailureActionStacktraceNotAllowed(ArmrActionableRule rule) {
        // Always VERY_HIGH severity.
        logRuleLinkFailure(rule, "rule action stacktrace attribute is not allowed", CefSeverity.VERY_HIGH);
    }

    public void logRuleLinkSkipped(ArmrRule rule, String message) {
        // A skipped link has no outcome extension, only msg and reason "skipped".
        CefEvent e = new CefEvent(rule, CefEventType.LINK_RULE, CefSeverity.LOW, false);
        e.addExtension("msg", message);
        e.addExtension("reason", "skipped");
        e.commit();
    }

    public void logRuleLink(ArmrRule rule) {
        newRuleSuccessEvent(rule, CefEventType.LINK_RULE, CefSeverity.LOW).commit();
    }

    public void logRuleUnlinkFailure(ArmrRule rule, String message) {
        newRuleFailureEvent(rule, CefEventType.UNLINK_RULE, message, CefSeverity.VERY_HIGH).commit();
    }

    public void logRuleUnlink(ArmrRule rule) {
        newRuleSuccessEvent(rule, CefEventType.UNLINK_RULE, CefSeverity.LOW).commit();
    }

    public void logRuleExecutionFailure(ArmrRule rule, String message, CefSeverity severity) {
        newRuleFailureEvent(rule, CefEventType.EXECUTE_RULE, message, severity).commit();
    }

    /**
     * Constructs, but does not commit, an event to log rule execution. By default it populates the standard CEF values
     * and extensions <code>msg</code> and <code>act</code>. If the rule <code>action</code> has a log message, that
     * value is logged in the <code>msg</code> extension. Otherwise, it defaults to the value passed in as a
     * parameter.
     *
     * @param rule
     *               rule to log execution of
     * @param message
     *               message to log
     * @return event instance that is not committed
     */
    public CefEvent buildRuleExecutionEvent(ArmrActionableRule rule, String message, boolean shouldLogStacktrace) {
        // Severity is taken from the rule action, converted through its string form.
        CefEvent event = new CefEvent(rule, CefEventType.EXECUTE_RULE,
                                      CefSeverity.fromString(rule.getAction().getSeverity().toString()),
                                      shouldLogStacktrace);
        ArmrAction action = rule.getAction();
        event.addExtension("act", action.getActionType().getName().toString());
        event.addExtension("msg", getRuleMessageOrDefault(action, message));
        
        
        // Adds the stacktrace only when the action's stacktrace attribute is "full", ignoring
        // case. This does not depend on shouldLogStacktrace.
        if (ArmrRuleReader.isStacktraceFull(rule)) {
            CefLogUtils.addStacktrace(event);
        }
        
        return event;
    }

    /**
     * Adds extension <code>outcome</code> with value <code>success</code> to the given event.
     *
     * @param event an event that has not been committed yet
     */
    public static void outcomeSuccess(CefEvent event) {
        event.addExtension("outcome", "success");
    }

    /**
     * Adds extension <code>outcome</code> with value <code>failure</code> to the given event.
     *
     * @param event an event that has not been committed yet
     */
    public static void outcomeFailure(CefEvent event) {
        event.addExtension("outcome", "failure");
    }

    /**
     * Failure events carry outcome=failure and the message as reason. They never request a
     * stacktrace.
     */
    private CefEvent newRuleFailureEvent(ArmrRule rule, CefEventType eventType, String message, CefSeverity severity) {
        CefEvent e = new CefEvent(rule, eventType, severity, false);
        outcomeFailure(e);
        e.addExtension("reason", message);
        return e;
    }

    private CefEvent newRuleSuccessEvent(ArmrRule rule, CefEventType eventType, CefSeverity severity) {
        CefEvent e = new CefEvent(rule, eventType, severity, false);
        outcomeSuccess(e);
        return e;
    }

    private static String getRuleMessageOrDefault(ArmrAction action, String defaultMessage) {
        // An empty action log message falls back to defaultMessage. The comparison is against
        // ArmrBoolean.TRUE, not a Java boolean.
        return (action.getLogMessage().isEmpty() == ArmrBoolean.TRUE ? defaultMessage : action.getLogMessage().toString());
    }

    /**
     * Constructs, but does not commit, an engine syntax error event.
     */
    public static CefEvent syntaxErrorEngineEvent(String message, String reason) {
        CefEvent event = engineEvent(CefEventType.SYNTAX_ERROR, CefSeverity.VERY_HIGH);
        event.addExtension("msg", message);
        event.addExtension("reason", reason);
        return event;
    }

    /**
     * Constructs an engine event of the given type.
     */
    public static CefEvent engineEvent(CefEventType eventType, CefSeverity severity) {
        return newEngineEvent(eventType, severity);
    }

    /**
     * Engine events are not tied to a rule. The version comes from the jar manifest, not
     * DEFAULT_APP_VERSION.
     */
    public static CefEvent newEngineEvent(CefEventType eventType, CefSeverity severity) {
        return new CefEvent(DEFAULT_APP_VENDOR,
                            Environment.getEnvironment().getAgentLabel(),
                            JarManifestHelper.getImplementationVersion(),
                            ARMR_ENGINE_LABEL,
                            eventType,
                            severity);
    }

}
