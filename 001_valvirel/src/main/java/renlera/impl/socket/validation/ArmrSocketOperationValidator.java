/*
 * Finds the one socket operation declared in the rule, splits its single address argument into
 * host and port, and returns them as an ArmrSocketRuleBuilder.Operation tagged with a side. Its
 * operation list doubles as the allowed keys given to the structure validator. singleDeclaredKey
 * uses the same list to reject zero or several operations.
 */
package renlera.impl.socket.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.socket.ArmrSocketOperation;
import renlera.api.socket.ArmrSocketType;
import renlera.impl.constants.ArmrSocketConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validation.ArmrDeclarationValidator;
import renlera.impl.core.validation.ArmrRuleStructureValidator2_0Plus;
import renlera.impl.socket.ArmrSocketRuleBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Exactly one of accept, bind, connect, listen, with one "host:port" address. The host may be *
 * or an IPv6 address, optionally in brackets; the port is * or 0-65535.
 */
public class ArmrSocketOperationValidator implements ArmrDeclarationValidator {

    private static final List<ArmrConstant> OPERATIONS = Arrays.asList(ArmrSocketConstants.ACCEPT_KEY,
            ArmrSocketConstants.BIND_KEY, ArmrSocketConstants.CONNECT_KEY, ArmrSocketConstants.LISTEN_KEY);

    private final Map<String, ArmrObject> visitorSymbolTable;

    public ArmrSocketOperationValidator(Map<String, ArmrObject> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return OPERATIONS;
    }

    public ArmrSocketOperation validateOperation() throws InvalidArmrRuleException {
        ArmrConstant operation = ArmrRuleStructureValidator2_0Plus.singleDeclaredKey(visitorSymbolTable, OPERATIONS,
                "socket rule takes one of " + OPERATIONS + ", found ", "socket rule requires one of " + OPERATIONS);
        ArmrList values = (ArmrList) visitorSymbolTable.get(operation.toString());
        if (values.size() != 1 || !(values.getArmrObject(0) instanceof ArmrString)) {
            throw new InvalidArmrRuleException(operation + " takes one \"host:port\" address");
        }
        String address = values.getArmrObject(0).toString();
        // Splitting at the last colon keeps IPv6 hosts whole: "[::1]:8080" splits into "[::1]" and
        // "8080", and then the brackets are removed to give ::1.
        int colon = address.lastIndexOf(':');
        // No colon (-1) or a leading colon (0) leaves the host empty, so "8080" and ":8080" are
        // both rejected below.
        String host = colon > 0 ? address.substring(0, colon) : "";
        String port = address.substring(colon + 1);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        if (host.isEmpty() || !isPort(port)) {
            throw new InvalidArmrRuleException(operation + " address must be \"host:port\", found \"" + address + "\"");
        }
        // The side chosen here is the only one for which the returned Operation answers in
        // getTargetHost and getTargetPort.
        ArmrSocketType side = ArmrSocketConstants.BIND_KEY.equals(operation) ? ArmrSocketType.CLIENT : ArmrSocketType.SERVER;
        return new ArmrSocketRuleBuilder.Operation(operation, side, new ArmrString(host), new ArmrString(port));
    }

    /**
     * Accepts * or a plain decimal from 0 to 65535. parseInt would take "+80", so the digit
     * pattern rejects it. "65536" fails the range, and "" or an over-long number throws and
     * returns false. Leading zeros, as in "080", pass.
     */
    private static boolean isPort(String port) {
        if ("*".equals(port)) {
            return true;
        }
        try {
            int p = Integer.parseInt(port);
            return p >= 0 && p <= 65535 && port.matches("[0-9]+");
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
