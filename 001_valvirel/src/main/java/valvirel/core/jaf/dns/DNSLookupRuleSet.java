/*
 * Holds DNS lookup rules keyed by their exact parameter, plus at most one wildcard rule, and
 * resolves a queried host to the rule that governs it. getRule first tries an exact match. It then
 * returns null for always-allowed hosts: resolver name servers, localhost labels, and hosts from
 * the ControllerHost and ElasticsearchHost flags when ControllerPresent is set. Next it uses the
 * rule for the longest registered parent domain, and finally the wildcard rule. The always-allowed
 * set is filled once in the constructor.
 */
package valvirel.core.jaf.dns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import valvirel.core.config.Flag;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.utils.ObjectsUtils;

import sun.net.dns.ResolverConfiguration;

public class DNSLookupRuleSet extends RuleSet {
    /**
     * Loopback names and addresses that every rule set treats as always allowed; the IPv6 label is
     * also a legal rule parameter in DNSLookupRule.
     */
    enum LocalhostLabel {

        LOCALHOST("localhost"),
        LOCALHOST_IP("127.0.0.1"),
        LOCALHOST_IPV6("0:0:0:0:0:0:0:1");

        private final String label;

        static String[] ALL_LABELS = {LOCALHOST.label, LOCALHOST_IP.label, LOCALHOST_IPV6.label};

        LocalhostLabel(final String label) {
            this.label = label;
        }

        public String getLabel() {
            return this.label;
        }
    }

    /**
     * Maps each non-wildcard rule's parameter to its rule; addRule refuses a second rule with the
     * same parameter.
     */
    private HashMap<String, DNSLookupRule> rulesMap = new HashMap<>();
    /**
     * The single "*" rule, or null; used only when no exact or parent-domain rule matches.
     */
    private DNSLookupRule wildcardRule;
    private final HashSet<String> alwaysAllowedLookupHosts = new HashSet<>();

    public DNSLookupRuleSet() {
        alwaysAllowedLookupHosts.addAll(getAlwaysAllowedDNSServers());
        alwaysAllowedLookupHosts.addAll(Arrays.asList(LocalhostLabel.ALL_LABELS));
        alwaysAllowedLookupHosts.addAll(getMcHosts());
    }

    @Override
    protected Rule getRule(final String argument) {
        if (argument == null || argument.length() == 0) return null;
        // Lowercases and strips trailing dots, so "Example.COM." becomes "example.com".
        final String arg = argument.toLowerCase().replaceAll("\\.+$", "");

        // An exact rule wins even over always-allowed hosts, so an explicit rule for "localhost"
        // still applies.
        DNSLookupRule internalRule = rulesMap.get(arg);
        if (internalRule != null) return internalRule;

        // Returning null here also bypasses the wildcard rule for these hosts.
        if (alwaysAllowedLookupHosts.contains(arg)) return null;

        // For "a.b.example.com" with rules "example.com" and "b.example.com", the longer
        // "b.example.com" is chosen.
        String parentDomain = findMostSpecificSubdomain(arg, rulesMap.keySet());
        if (parentDomain != null) {
            internalRule = rulesMap.get(parentDomain);
            if (internalRule != null) return internalRule;
        }

        return wildcardRule;
    }

    @Override
    public void addRule(final Rule rule) throws InvalidRuleException {
        if (!(rule instanceof DNSLookupRule)) {
            throw new InvalidRuleException("Invalid rule type");
        }
        final DNSLookupRule lookupRule = (DNSLookupRule)rule;

        if (DNSLookupRule.DEFAULT_PARAMETER.equals(lookupRule.getParameter())) {
            if (wildcardRule != null) throw new InvalidRuleException("Duplicate parameter: '" + rule.getParameter() + "'");
            wildcardRule = lookupRule;
        } else {
            // Parameters arrive already trimmed and lowercased from the DNSLookupRule constructor,
            // so keys that differ only by case count as duplicates.
            if (rulesMap.get(lookupRule.getParameter()) != null) {
                throw new InvalidRuleException("Duplicate parameter: '" + rule.getParameter() + "'");
            }

            rulesMap.put(lookupRule.getParameter(), lookupRule);
        }
    }

    @Override
    public boolean isEmpty() {
        return wildcardRule == null && rulesMap.isEmpty();
    }

    @Override
    public List<Rule> getAllRules() {
        // Read-only snapshot in which the wildcard rule, if present, comes last.
        final List<Rule> result = new ArrayList<Rule>(rulesMap.values());
        if (wildcardRule != null) result.add(wildcardRule);
        return Collections.unmodifiableList(result);
    }

    static String findMostSpecificSubdomain(String argument, Collection<String> collection) {
        int colSize = collection.size();
        ArrayList<String> lst = new ArrayList<String>(colSize);

        for (final String s : collection) {
            // Only strictly shorter strings can be parent domains; this also keeps the index
            // checked below non-negative.
            if (s.length() >= argument.length()) continue;
            else {
                lst.add(s);
            }

        }
        final int lastIndexOfArgument = argument.length() - 1;

        // keep only candidates that are a whole-label suffix of the argument
        for (Iterator<String> it = lst.iterator(); it.hasNext();) {
            final String s = it.next();
            if (argument.endsWith(s)) {
                if ('.' != argument.charAt(lastIndexOfArgument - s.length())) it.remove();
            } else {
                it.remove();
            }
        }

        if (lst.size() == 0) return null;
        else if (lst.size() == 1) return lst.get(0);
        else return getLongestString(lst);
    }

    /**
     * Keeps the first string seen among equal lengths; returns null for an empty collection.
     */
    private static String getLongestString(final Collection<String> arrayList) {
        int size = 0;
        String longestString = null;
        for (final String string : arrayList) {
            final int stringSize = string.length();
            if (stringSize > size) {
                size = stringSize;
                longestString = string;
            }
        }
        return longestString;
    }
    
    private List<String> getAlwaysAllowedDNSServers() {
        // Reads the system resolver's name server addresses through the JDK-internal resolver
        // configuration.
        return ResolverConfiguration.open().nameservers();
    }

    private Set<String> getMcHosts() {
        // Adds hosts only when ControllerPresent is set, and then only the ones the user
        // explicitly specified, lowercased to match lookup keys.
        if (Flag.getBoolean("com.obnonex.ControllerPresent")) {
            final Set<String> hosts = new HashSet<String>(2);
            if (Flag.isSpecifiedByUser("com.obnonex.ControllerHost")) hosts.add(Flag.getValueLowerCase("com.obnonex.ControllerHost"));
            if (Flag.isSpecifiedByUser("com.obnonex.ElasticsearchHost")) {
                hosts.add(Flag.getValueLowerCase("com.obnonex.ElasticsearchHost"));
            }
            return hosts;
        } else {
            return Collections.emptySet();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof DNSLookupRuleSet)) return false;

        final DNSLookupRuleSet other = (DNSLookupRuleSet)obj;
        // Equality and hashing consider only the rules, not the always-allowed hosts.
        return ObjectsUtils.equals(wildcardRule, other.wildcardRule) && rulesMap.equals(other.rulesMap);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(wildcardRule, rulesMap);
    }

    @Override
    public boolean containsRuleType(final RuleType ruleType) {
        return ruleType == RuleType.NETWORK_DNS;
    }
}
