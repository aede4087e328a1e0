/*
 * Describes a validate feature: which part of the request is checked, which names are checked, and
 * the checks to run on them.
 */
package renlera.api.http;

import renlera.api.ArmrList;

/**
 * validate(parameters|cookies|headers|method, names: ["n", ...], check: value, ...)
 */
public interface ArmrHttpInputValidation {

    ArmrHttpValidationType getType();

    /**
     * The names (strings) validated; empty for all of them.
     */
    ArmrList getTargetNames();

    /**
     * The checks, as named values in written order.
     */
    ArmrList getValidations();
}
