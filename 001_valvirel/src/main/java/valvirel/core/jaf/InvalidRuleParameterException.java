/*
 * Subtype of InvalidRuleException whose message is "invalid rule parameter: " plus the parameter,
 * so handlers of the parent catch it too.
 */
package valvirel.core.jaf;

/**
 * The rule parameter could not be parsed; the message names the parameter.
 */
public class InvalidRuleParameterException extends InvalidRuleException {

    public InvalidRuleParameterException(String parameter) {
        super("invalid rule parameter: " + parameter);
    }

    public InvalidRuleParameterException(String parameter, Throwable cause) {
        super("invalid rule parameter: " + parameter, cause);
    }
}
