package valvirel.core.armr;

import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;

public final class ArmrRuleReader {
    // Valid values for the 'stacktrace' action keyword in ARMR.
    static final String ACTION_STACKTRACE_FULL = "full";

    public static boolean shouldLog(ArmrActionableRule rule) {
        return rule.getAction().shouldLog().toBoolean();
    }

    /**
     * Returns the <code>severity</code> attribute of the given rule's action.
     *
     * @param rule A valid ARMR rule
     * @return the severity as a string
     */
    public static String getSeverity(ArmrActionableRule rule) {
        return rule.getAction().getSeverity().toString();
    }

    /**
     * Tests if this rule is configured to log a full stacktrace.
     */
    public static boolean isStacktraceFull(ArmrActionableRule rule) {
        // getStacktrace is read only when the attribute is present. A missing attribute counts as
        // not full.
        if (!rule.getAction().hasStacktrace().toBoolean()) {
            return false;
        }

        return ACTION_STACKTRACE_FULL.equalsIgnoreCase(rule.getAction().getStacktrace().toString());
    }

    public static String[] toStringArray(ArmrList list) {
        // A null list gives an empty array rather than throwing.
        if (list == null)
            return new String[0];

        String[] result = new String[list.size()];
        for (int i = 0; i < result.length; i++) {
            // String.valueOf turns a null element into "null".
            result[i] = String.valueOf(list.getArmrObject(i));
        }

        return result;
    }

}
