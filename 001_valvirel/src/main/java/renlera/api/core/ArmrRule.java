/*
 * Common view of every rule: its type, name, owning app, target systems, optional code block and
 * optional tainted inputs. The type-specific interfaces extend it.
 */
package renlera.api.core;

import renlera.api.ArmrList;
import renlera.api.ArmrString;

/**
 * A rule of an app.
 */
public interface ArmrRule {

    ArmrRuleType getRuleType();

    ArmrString getRuleName();

    ArmrApp getApp();

    /**
     * Constants naming the operating systems, [any] by default.
     */
    ArmrList getTargetOSList();

    /**
     * The rule's code block, or null.
     */
    ArmrCode getCode();

    /**
     * Constants naming the inputs whose taint the rule looks at, or null.
     */
    ArmrList getDataInputs();
}
