/*
 * Keeps NETWORK_TLSUPGRADE rules in a map keyed by local port, with one rule per port and port 0
 * acting as the rule for all ports. A port-specific rule takes precedence over the port-0 rule,
 * both for picking the rule to log and in shouldUpgradePort. shouldUpgradeTLS consults only the
 * port-0 rule. Equality and hashing follow the map.
 */
package valvirel.host.jaf.tlsupgrade;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.parser.TLSUpgradeParser;

@Inaccessible
public class TLSUpgradeRuleSet extends RuleSet {

    private final HashMap<Integer, TLSUpgradeRule> rulesMap = new HashMap<Integer, TLSUpgradeRule>();

    @Override
    public Rule getRule(String parameter) {
        // The string parameter is parsed into a port number and looked up in the map.
        return getRule(TLSUpgradeParser.getSourcePortNumber(parameter));
    }

    TLSUpgradeRule getRule(int port) {
        return rulesMap.get(port);
    }

    @Override
    public void addRule(Rule rule) throws InvalidRuleException {
        TLSUpgradeRule tlsUpgradeRule = (TLSUpgradeRule) rule;
        Integer localPortNumber = tlsUpgradeRule.getLocalPortNumber();
        // A second rule for the same port is rejected, for example two rules for 443.
        if (rulesMap.containsKey(localPortNumber))
            throw new InvalidRuleException("Only one TLS upgrade rule with the same port number (" + localPortNumber + ") is allowed to be defined.");
        rulesMap.put(localPortNumber, tlsUpgradeRule);
    }

    @Override
    public boolean isEmpty() {
        return rulesMap.isEmpty();
    }

    @Override
    public List<Rule> getAllRules() {
        // A snapshot of the map values, in HashMap iteration order, so no order is guaranteed.
        return Collections.unmodifiableList(new ArrayList<Rule>(rulesMap.values()));
    }

    boolean ruleExistsForPort(int localPort) {
        return rulesMap.containsKey(localPort);
    }

    TLSUpgradeRule getRuleForPortOrAllPorts(final int localPort) {
        TLSUpgradeRule rule = getRule(localPort);
        // With rules for 0 and 443, port 443 gets its own rule and 8080 gets the port-0 rule.
        // Without a port-0 rule, 8080 gets null.
        return rule == null ? getRule(0) : rule;
    }

    private boolean isRuleWithPortInAllow(int localPort) {
        TLSUpgradeRule rule = getRule(localPort);
        return rule != null && rule.isAllowed();
    }

    private boolean shouldUpgradeAllPorts() {
        // True only when a port-0 rule exists and is not allowed.
        return ruleExistsForPort(0) && !getRule(0).isAllowed();
    }

    public boolean shouldUpgradePort(int localPort) {
        // Port 0, or a port with no rule of its own, defers to the all-ports rule. With only a
        // port-0 rule that is not allowed, shouldUpgradePort(8080) is true.
        if (localPort == 0 || !ruleExistsForPort(localPort))
            return shouldUpgradeAllPorts();
        // A rule for this port exists here, so the result is just its negated action. An allowed
        // rule for 443 gives false even if the port-0 rule is not allowed.
        return !isRuleWithPortInAllow(localPort);
    }

    public boolean shouldUpgradeTLS() {
        return shouldUpgradeAllPorts();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TLSUpgradeRuleSet)) return false;
        TLSUpgradeRuleSet that = (TLSUpgradeRuleSet) other;
        return this.rulesMap.equals(that.rulesMap);
    }

    @Override
    public int hashCode() {
        return rulesMap.hashCode();
    }

    @Override
    public boolean containsRuleType(RuleType type) {
        return RuleType.NETWORK_TLSUPGRADE == type;
    }
}
