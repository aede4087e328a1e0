/*
 * The package-private constructor means only parsers in this package can extend this class.
 */
package valvirel.core.jaf.parser;

/**
 * Base of the rule parameter parsers; keeps the raw parameter.
 */
public abstract class ParameterParser {

    protected final String parameter;

    ParameterParser(final String parameter) {
        this.parameter = parameter;
    }
}
