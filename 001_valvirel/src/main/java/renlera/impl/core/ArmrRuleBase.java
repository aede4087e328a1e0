/*
 * Holds the fields every rule shares. The constructor copies them once from a builder, and setApp
 * fills in the app afterwards. Subclasses supply the rule type and their own operands. values()
 * flattens everything into one array, which both equals and hashCode use. setApp must run before
 * equals or hashCode: values() reads the app's name and version, and a null app makes it throw
 * NullPointerException.
 */
package renlera.impl.core;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;

import java.util.Arrays;

/**
 * Base of every rule. Rules are equal by value (type, name, OS list, action, inputs, code, the
 * app's name and required version, and the operands of the type), so an unchanged rule set reloads
 * as equal.
 */
public abstract class ArmrRuleBase implements ArmrRule {
    private final ArmrRuleType ruleType;
    private final ArmrString ruleName;
    private final ArmrList targetOSList;
    private final ArmrAction action;
    private final ArmrList dataInputs;
    private final ArmrCode code;
    /**
     * Not final because setApp fills it after construction; it is null until then.
     */
    private ArmrApp app;

    protected ArmrRuleBase(ArmrRuleType ruleType, ArmrRuleBuilderBase<?> builder) {
        this.ruleType = ruleType;
        this.ruleName = builder.ruleName;
        this.targetOSList = builder.targetOSList;
        this.action = builder.action;
        this.dataInputs = builder.dataInputs;
        this.code = builder.code;
    }

    /**
     * The operands of the rule type, for equals and hashCode.
     */
    protected abstract Object[] operands();

    /**
     * Package-private, so only code in renlera.impl.core can attach the app.
     */
    void setApp(ArmrApp app) {
        this.app = app;
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ruleType;
    }

    @Override
    public ArmrString getRuleName() {
        return ruleName;
    }

    @Override
    public ArmrApp getApp() {
        return app;
    }

    @Override
    public ArmrList getTargetOSList() {
        return targetOSList;
    }

    public ArmrAction getAction() {
        return action;
    }

    @Override
    public ArmrList getDataInputs() {
        return dataInputs;
    }

    @Override
    public ArmrCode getCode() {
        return code;
    }

    private Object[] values() {
        // The operands are wrapped in a List so that Arrays.equals compares them element by
        // element; a raw nested Object[] would be compared by identity, and equal rules would
        // differ.
        return new Object[] {ruleType, ruleName, targetOSList, action, dataInputs, code, app.getAppName(),
                app.getRequiredVersion(), Arrays.asList(operands())};
    }

    @Override
    public boolean equals(Object o) {
        // Requires the exact same runtime class, so two rule subclasses never compare equal even
        // when their common fields match. This check also guarantees that the cast cannot fail.
        return o != null && o.getClass() == getClass() && Arrays.equals(values(), ((ArmrRuleBase) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    @Override
    public String toString() {
        // Prints only type, name and OS, so two unequal rules can print alike.
        return ruleType + "(\"" + ruleName + "\", os: " + targetOSList + ")";
    }
}
