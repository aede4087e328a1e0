package renlera.impl.core;

import renlera.api.ArmrString;
import renlera.api.core.ArmrRule;

/**
 * Builds a rule from what its validator accepted.
 */
public interface ArmrRuleBuilder {

    /**
     * The app back-reference is set when the app is created.
     */
    ArmrRule createArmrRule(ArmrString appName);
}
