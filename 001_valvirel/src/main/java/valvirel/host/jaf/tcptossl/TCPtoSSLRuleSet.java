/*
 * Holds at most one NETWORK_TCPTOSSL rule, and a second addRule throws InvalidRuleException. Every
 * lookup ignores its parameter and returns that rule, or null when none was added. shouldUpgrade
 * combines presence and action: only a configured rule that is not allowed causes an upgrade.
 */
package valvirel.host.jaf.tcptossl;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.utils.ObjectsUtils;

@Inaccessible
public class TCPtoSSLRuleSet extends RuleSet {

    private TCPtoSSLRule rule;

    @Override
    public Rule getRule(String parameter) {
        // The parameter is ignored because the set can hold only one rule.
        return getRule();
    }

    TCPtoSSLRule getRule() {
        return rule;
    }

    @Override
    public void addRule(Rule rule) throws InvalidRuleException {
        // A rule of another class fails this cast with ClassCastException before the duplicate
        // check runs.
        TCPtoSSLRule tcpToSSLRule = (TCPtoSSLRule) rule;
        if (this.rule != null)
            throw new InvalidRuleException("Only one network:tcptossl rule is allowed to be defined.");
        this.rule = tcpToSSLRule;
    }

    @Override
    public boolean isEmpty() {
        return rule == null;
    }

    @Override
    public List<Rule> getAllRules() {
        if (rule == null)
            return Collections.<Rule>emptyList();
        // A one-element unmodifiable list; an empty set gives the empty list above.
        return Collections.unmodifiableList(new ArrayList<Rule>(Arrays.asList(rule)));
    }

    boolean shouldUpgrade() {
        // The isEmpty check guards the rule dereference. No rule gives false, a rule that is
        // allowed gives false, and a rule that is not allowed gives true.
        return !isEmpty() && !rule.isAllowed();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TCPtoSSLRuleSet)) return false;
        TCPtoSSLRuleSet that = (TCPtoSSLRuleSet) other;
        // Equality looks only at the held rule.
        return ObjectsUtils.equals(this.rule, that.rule);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(this.rule);
    }

    @Override
    public boolean containsRuleType(RuleType type) {
        return RuleType.NETWORK_TCPTOSSL == type;
    }
}
