/*
 * Rule fixed to the session-protect type; its parameter and source rule go straight to the base
 * constructor, which may reject them.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

@Inaccessible
public final class SessionRule extends BaseRule {

    public SessionRule(String parameter, ArmrActionableRule rule) throws InvalidRuleException {
        super(RuleType.SESSION_PROTECT, parameter, rule);
    }
}
