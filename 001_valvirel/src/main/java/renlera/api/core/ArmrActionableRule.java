/*
 * Gives rule types that carry an action access to that action.
 */
package renlera.api.core;

/**
 * A rule with an action (protect, allow, detect).
 */
public interface ArmrActionableRule extends ArmrRule {

    ArmrAction getAction();
}
