/*
 * The private constructor means no code outside this class can create an instance.
 */
package valvirel.core.jaf.parser;

import valvirel.core.jaf.InvalidRuleException;

/**
 * Parses the "sourceport=N" parameter of network:tlsupgrade rules with the SocketParser helpers.
 */
public final class TLSUpgradeParser extends SocketParser {

    private TLSUpgradeParser(final String s) throws InvalidRuleException {
        super(s);
    }
}
