/*
 * Reports whether session protection is active by checking that the SESSION_PROTECT rule set is
 * non-empty. It also exposes the fixed attribute name and value used to mark a session whose id
 * was regenerated. Each getBackend call returns a fresh, stateless instance.
 */
package valvirel.core.jaf.session;

import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

public class SessionBackend {
    private static final String SESSION_ID_REGENERATED_ATTRIBUTE_NAME = "_OBNONEX_SESSION_ID_REGENERATED";
    private static final String SESSION_ID_REGENERATED_ATTRIBUTE_VALUE = "TRUE";

    public static SessionBackend getBackend() {
        return new SessionBackend();
    }

    public boolean isRuleEnabled() {
        return !RuleSet.getRuleSet(RuleType.SESSION_PROTECT).isEmpty();
    }

    public static String getSessionIdRegeneratedAttributeName() {
        return SESSION_ID_REGENERATED_ATTRIBUTE_NAME;
    }

    public static String getSessionIdRegeneratedAttributeValue() {
        return SESSION_ID_REGENERATED_ATTRIBUTE_VALUE;
    }
}
