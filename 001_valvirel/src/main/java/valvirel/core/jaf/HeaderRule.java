/*
 * Parses a HEADER_SERVLET parameter into a trimmed header name and value during construction, so a
 * bad parameter fails before the rule exists.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

/**
 * A response header to set, from the parameter "name=value" (split at the first '=').
 */
@Inaccessible
public class HeaderRule extends BaseRule {

    private final String headerName;
    private final String headerValue;

    public HeaderRule(String parameter, Action action, ArmrActionableRule rule) throws InvalidRuleException {
        super(RuleType.HEADER_SERVLET, parameter, action, rule);
        final int eq = parameter.indexOf('=');
        // An index of -1 (no '=') or 0 (nothing before '=') is rejected. "X-A = b" gives the name
        // "X-A" and the value "b", and "X-A=" gives an empty value.
        if(eq <= 0) {
            throw new InvalidRuleParameterException(parameter);
        }
        headerName = parameter.substring(0, eq).trim();
        headerValue = parameter.substring(eq + 1).trim();
    }

    public String getHeaderName() {
        return headerName;
    }

    public String getHeaderValue() {
        return headerValue;
    }
}
