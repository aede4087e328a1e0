/*
 * Fixes the type to DESERIAL_HARDEN and passes the parameter, action and actionable rule to
 * BaseRule; unlike the file and network rules, it takes no parent.
 */
package valvirel.core.jaf.deserial;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.BaseRule;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.RuleType;

/**
 * A deserialization hardening rule; the parameter names the kind of deserialization it covers.
 * Applying it is the recompiler's.
 */
@Inaccessible
public class DeserialRule extends BaseRule {

    public DeserialRule(String parameter, Action action, ArmrActionableRule rule) throws InvalidRuleException {
        super(RuleType.DESERIAL_HARDEN, parameter, action, rule);
    }
}
