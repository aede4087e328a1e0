/*
 * Binds each SQLi detection mode to the fixed set of actions a rule in that mode may use, and
 * names EXPLOITS as the default.
 */
package valvirel.core.jaf.sql;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import valvirel.core.jaf.Action;

/**
 * What an SQLi rule watches: injections found by the syntax verifier (EXPLOITS), or queries that
 * failed in the database (ATTEMPTS). The rule set is looked up by toString(), which stays
 * name().
 */
public enum SQLIDetectionMode {
    EXPLOITS(EnumSet.of(Action.ALLOW, Action.DETECT, Action.DENY, Action.DISCONNECT)),
    // An attempt has already run, so it can only be logged or end the connection.
    ATTEMPTS(EnumSet.of(Action.DETECT, Action.DISCONNECT));

    private final Set<Action> allowedActions;

    SQLIDetectionMode(Set<Action> allowedActions) {
        // The wrapper makes the set handed out by getAllowedActions read-only, so no caller can
        // change what a mode permits for every rule.
        this.allowedActions = Collections.unmodifiableSet(allowedActions);
    }

    public static SQLIDetectionMode getDefaultDetectionMode() {
        return EXPLOITS;
    }

    public Set<Action> getAllowedActions() {
        return allowedActions;
    }
}
