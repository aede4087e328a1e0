/*
 * Passes the app and requires values to ArmrAppValidatorBase, then hands any further app
 * declarations to validateOtherAppValues. The override does nothing, so every map, empty or null,
 * is accepted.
 */
package renlera.impl.core.validation;

import renlera.api.ArmrList;

import java.util.Map;

/**
 * From 2.3 an app may hold declarations besides requires; they are accepted and not used.
 */
public class ArmrAppValidator2_3 extends ArmrAppValidatorBase {

    public ArmrAppValidator2_3(ArmrList appValues, ArmrList requiresValues, Map<String, ArmrList> otherAppValues) {
        super(appValues, requiresValues);
        validateOtherAppValues(otherAppValues);
    }

    @Override
    public void validateOtherAppValues(Map<String, ArmrList> otherAppValues) {
    }
}
