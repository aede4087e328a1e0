/*
 * Abstract source of each environment's rule sets and rules. Subclasses build the concrete RuleSet
 * for a type and the concrete Rule for a parameter.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

/**
 * Makes the rule sets and rules of each environment. The firewall gets it from the Environment.
 */
public abstract class RuleFactory {

    protected abstract RuleSet createRuleSetImpl(RuleType type);

    protected abstract Rule createRuleImpl(RuleType type, String parameter, Action action, Rule parent,
                                           ArmrActionableRule actionableRule) throws InvalidRuleException;
}
