/*
 * Checks an already extracted checksums value: an absent value yields an empty list, otherwise it
 * must be a list of non-empty strings and is returned unchanged.
 */
package renlera.impl.patch.validation;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.impl.core.InvalidArmrRuleException;

/**
 * checksums: ["...", ...] of the function declaration; empty when not given.
 */
public class ArmrChecksumValidator {
    private final ArmrObject checksums;

    public ArmrChecksumValidator(ArmrObject checksums) {
        this.checksums = checksums;
    }

    public ArmrList validateChecksumValues() throws InvalidArmrRuleException {
        // Null means there were no checksums; an explicit empty list passes the loop and is
        // returned as given.
        if (checksums == null) {
            return ArmrList.EMPTY;
        }
        if (!(checksums instanceof ArmrList)) {
            throw new InvalidArmrRuleException("\"checksums\" must be a list of strings, found " + checksums);
        }
        for (ArmrObject checksum : ((ArmrList) checksums).getArmrObjects()) {
            // ["ab", ""] fails at the second item, and so does a number in the list.
            if (!(checksum instanceof ArmrString) || ((ArmrString) checksum).length() == 0) {
                throw new InvalidArmrRuleException("\"checksums\" takes non-empty strings, found " + checksum);
            }
        }
        return (ArmrList) checksums;
    }
}
