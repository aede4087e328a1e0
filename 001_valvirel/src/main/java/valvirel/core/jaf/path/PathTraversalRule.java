/*
 * Represents a tainted path traversal rule whose single parameter value must be "absolute" or
 * "relative" in any case. Any other value fails construction with InvalidRuleException. The parsed
 * value is kept as the traversal type, which PathTraversalRuleSet lowercases to key its rules.
 */
package valvirel.core.jaf.path;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.ParameterType;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.TaintedRule;
import valvirel.core.jaf.TaintedRuleParameterParser;
import valvirel.core.tainting.TaintData;

@Inaccessible
public class PathTraversalRule extends TaintedRule {

    public static final String ABSOLUTE_RULE_PARAMETER = "absolute";
    public static final String RELATIVE_RULE_PARAMETER = "relative";

    private final String traversalType;

    public PathTraversalRule(final String parameter, final Action action, final ArmrActionableRule actionableRule) throws InvalidRuleException {
        super(RuleType.PATH_TRAVERSAL, parameter, action, actionableRule);
        // Parses super.parameter, the value stored by the TaintedRule constructor, and takes its
        // single value.
        final TaintedRuleParameterParser parameterParser = new TaintedRuleParameterParser(super.parameter);
        this.traversalType = parameterParser.getValue(ParameterType.SINGLE_VALUE);
        // Comparison ignores case, so "Absolute" passes; the original casing is kept in
        // traversalType.
        if(!ABSOLUTE_RULE_PARAMETER.equalsIgnoreCase(traversalType) && !RELATIVE_RULE_PARAMETER.equalsIgnoreCase(traversalType)) {
            throw new InvalidRuleException("invalid path traversal parameter value: '" + this.parameter + "'");
        }
    }

    String getTraversalType() {
        return this.traversalType;
    }

    /**
     * Delegates to TaintedRule; PathTraversalBackend, in this package, calls it after detecting an
     * attack.
     */
    void logEvent(String string, TaintData[] taintData) {
        super.logEvent(string, taintData);
    }
}
