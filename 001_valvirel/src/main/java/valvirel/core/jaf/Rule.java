/*
 * Every rule exposes its parameter, its action, an allow decision and two logging hooks.
 * UNSUPPORTED has an empty parameter, logs nothing and allows everything.
 */
package valvirel.core.jaf;

import valvirel.core.logging.CefEventType;

/**
 * A legacy JAF rule: a parameter the rule set matches on, and an action.
 */
public interface Rule {

    /**
     * Stands for a rule type that this environment cannot enforce.
     */
    Rule UNSUPPORTED = new Rule() {
        public String getParameter() { return ""; }
        // ALLOW together with isAllowed returning true means an unsupported rule type never
        // blocks.
        public Action getAction() { return Action.ALLOW; }
        public boolean isAllowed() { return true; }
        public void logEvent(String s) { }
        public void logRuleLifecycleEvent(CefEventType type) { }
    };

    String getParameter();

    Action getAction();

    boolean isAllowed();

    void logEvent(String s);

    void logRuleLifecycleEvent(CefEventType type);
}
