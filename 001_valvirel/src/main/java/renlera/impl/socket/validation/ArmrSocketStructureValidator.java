/*
 * Checks the structure of socket rules, building on the version 2.0-and-later rule validator fixed
 * to the SOCKET rule type. crossValidate checks an action together with its operation: an action
 * that carries a target must come with the accept operation and a server host equal to the IPv4 or
 * IPv6 wildcard, and otherwise fails with InvalidArmrRuleException.
 */
package renlera.impl.socket.validation;

import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrRuleType;
import renlera.api.socket.ArmrSocketOperation;
import renlera.api.socket.ArmrSocketType;
import renlera.impl.constants.ArmrSocketConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validation.ArmrRuleStructureValidator2_0Plus;
import renlera.utils.NetworkValidationUtils;

import java.util.Map;

public class ArmrSocketStructureValidator extends ArmrRuleStructureValidator2_0Plus {

    public ArmrSocketStructureValidator(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable, ArmrRuleType.SOCKET);
    }

    public void crossValidate(ArmrSocketOperation operation, ArmrAction action) throws InvalidArmrRuleException {
        // Only attribute-bearing actions have a target to check, so every other action passes
        // without error.
        if (!(action instanceof ArmrActionWithAttribute))
            return;

        // cross-validate ip address with operation
        ArmrActionTarget actionTarget = ((ArmrActionWithAttribute) action).getTarget();

        // action targets are only supported on the accept operation
        if (!operation.getOperationName().equals(ArmrSocketConstants.ACCEPT_KEY)) {
            // Any operation other than accept fails here, before the server host is read.
            throw new InvalidArmrRuleException(
                    "\"" + operation.getOperationName() + "\" is not supported with action target " +
                            "\"" + actionTarget + "\"");
        }

        // check for wildcard address
        ArmrString host = operation.getTargetHost(ArmrSocketType.SERVER);
        // A null host fails too, because equals on the constants returns false for null.
        if (!(NetworkValidationUtils.IPV4_WILDCARD.equals(host)) &&
                !(NetworkValidationUtils.IPV6_WILDCARD.equals(host))) {
            throw new InvalidArmrRuleException("cannot configure action target \"" + actionTarget +
                    "\" with ip address \"" + host + "\"");
        }
    }
}
