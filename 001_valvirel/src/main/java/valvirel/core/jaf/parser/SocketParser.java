/*
 * Supplies shared helpers for socket rule parameter parsers. They normalize text by removing all
 * whitespace and lowercasing it, extract the value after "=" in a key=value pair, and check that a
 * port parses as an integer from 0 to 65535. Failures are reported as
 * InvalidRuleParameterException.
 */
package valvirel.core.jaf.parser;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.InvalidRuleParameterException;

/**
 * Base parser class for different socket parameters configuration.
 */
public abstract class SocketParser extends ParameterParser {

    public static final int ALL_PORTS = 0;
    public static final String PARAMETER_SEPARATOR = ";";
    public static final String KEYVALUE_SEPARATOR = "=";
    public static final String SOCKET_TYPE_SERVER = "server";
    public static final String SOURCE_PORT = "sourceport";

    private final static String WHITESPACE = "\\s+";
    private final static String NOSPACE = "";

    SocketParser(final String s) throws InvalidRuleException {
        super(s);
    }

    public static Integer getSourcePortNumber(final String string) {
        final String parameterLowCase = enforceStringFormat(string);
        // Normalizes first, so " 80 " parses as 80; non-numeric text throws NumberFormatException.
        return Integer.parseInt(parameterLowCase);
    }

    public static String getSourcePortValueFromParameter(final String string) throws InvalidRuleException {
        final String enforced = enforceStringFormat(string);
        // A limit of 2 keeps any later "=" inside the value. For example, "sourceport = 8080"
        // normalizes to "sourceport=8080" and yields "8080".
        final String[] sourcePortVals = enforced.split(KEYVALUE_SEPARATOR, 2);

        if(sourcePortVals.length != 2) throwInvalidRuleParameterException(enforced);

        final String port = sourcePortVals[1];

        // Only the first character is tested for a digit; the whole value is not parsed here.
        if(port.length() == 0 || !Character.isDigit(port.charAt(0))) throwInvalidRuleParameterException(enforced);

        return port;
    }

    void checkPortValueValidity(final String portVal) throws InvalidRuleException {
        int port = 0;
        // Any parse failure, such as a number too large for int, is reported with this.parameter
        // rather than the port text.
        try {
            port = SocketParser.getSourcePortNumber(portVal);
        } catch(Exception ex) {
            throwInvalidRuleParameterException(this.parameter);
        }
        // Valid ports run from 0 to 65535 inclusive.
        if(port < 0 || port > 65535) throwInvalidRuleParameterException(this.parameter);
    }

    static String enforceStringFormat(final String string) {
        return string.replaceAll(WHITESPACE, NOSPACE).toLowerCase();
    }

    static void throwInvalidRuleParameterException(final String parameter) throws InvalidRuleException {
        throw new InvalidRuleParameterException(parameter);
    }
}
