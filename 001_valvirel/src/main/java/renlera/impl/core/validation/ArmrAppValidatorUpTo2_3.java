/*
 * App validator that allows no app declarations besides the constructor and requires values.
 */
package renlera.impl.core.validation;

import renlera.api.ArmrList;
import renlera.impl.core.InvalidArmrAppException;

import java.util.Map;

public class ArmrAppValidatorUpTo2_3 extends ArmrAppValidatorBase {
    public ArmrAppValidatorUpTo2_3(ArmrList appValues, ArmrList requiresValues, Map<String,ArmrList> otherAppValues) {
        super(appValues, requiresValues);

        // Runs during construction, so any extra declaration fails before validate() is ever
        // called.
        validateOtherAppValues(otherAppValues);
    }


    @Override public void validateOtherAppValues(Map<String,ArmrList> otherAppValues) {
        // Only the first key returned by the map's iterator is named in the error, even when
        // several are present.
        if (!otherAppValues.isEmpty())
            throw new InvalidArmrAppException("ARMR language version does not support \""+otherAppValues.keySet().iterator().next()+"\" declaration");
    }
}
