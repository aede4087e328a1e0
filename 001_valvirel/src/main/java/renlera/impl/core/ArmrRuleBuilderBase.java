/*
 * Gathers the common rule fields until a subclass's createArmrRule passes the builder to
 * ArmrRuleBase, whose constructor reads these fields directly. Any field never added stays null in
 * the built rule.
 */
package renlera.impl.core;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrCode;

/**
 * Collects what a validator accepted. Each add method returns the concrete builder B, so calls
 * chain in any order.
 */
public abstract class ArmrRuleBuilderBase<B extends ArmrRuleBuilderBase<B>> implements ArmrRuleBuilder {
    /**
     * Package-private so ArmrRuleBase, in the same package, reads them without getters.
     */
    ArmrString ruleName;
    ArmrList targetOSList;
    ArmrAction action;
    ArmrList dataInputs;
    ArmrCode code;

    public B addRuleName(ArmrString ruleName) {
        this.ruleName = ruleName;
        return self();
    }

    public B addTargetOSList(ArmrList targetOSList) {
        this.targetOSList = targetOSList;
        return self();
    }

    public B addAction(ArmrAction action) {
        this.action = action;
        return self();
    }

    public B addDataInputs(ArmrList dataInputs) {
        this.dataInputs = dataInputs;
        return self();
    }

    public B addCode(ArmrCode code) {
        this.code = code;
        return self();
    }

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }
}
