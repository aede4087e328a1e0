/*
 * Tells the TaintedRuleParameterParser getters which parsed part to return.
 */
package valvirel.core.jaf;

/**
 * The parts of a rule parameter that TaintedRuleParameterParser reads.
 */
public enum ParameterType {
    SINGLE_VALUE, TAINT_SOURCE, CONFIG_MAP
}
