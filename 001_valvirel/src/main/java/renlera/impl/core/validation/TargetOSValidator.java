/*
 * Validates the os value given to its constructor. An absent value yields a new list holding only
 * ANY_KEY. A non-empty list of constants is returned as is. Anything else throws, such as an empty
 * list or a bare constant not in a list.
 */
package renlera.impl.core.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.InvalidArmrRuleException;

/**
 * os: [linux, ...], a non-empty list of constants; [any] when not given.
 */
public class TargetOSValidator {
    private final ArmrObject os;

    public TargetOSValidator(ArmrObject os) {
        this.os = os;
    }

    public ArmrList validateTargetOSList() throws InvalidArmrRuleException {
        if (os == null) {
            return new ArmrList(ArmrGeneralConstants.ANY_KEY);
        }
        if (os instanceof ArmrList && ((ArmrList) os).size() > 0) {
            // Constants are not matched against known OS names, so any constant passes.
            for (ArmrObject o : ((ArmrList) os).getArmrObjects()) {
                if (!(o instanceof ArmrConstant)) {
                    throw new InvalidArmrRuleException("\"os\" must list constants, found " + o);
                }
            }
            return (ArmrList) os;
        }
        throw new InvalidArmrRuleException("\"os\" must be a non-empty list, found " + os);
    }
}
