/*
 * Which part of a request a validate rule checks, each keyed by its lower-cased enum name.
 */
package renlera.api.http;

import renlera.api.ArmrConstant;

public enum ArmrHttpValidationType {
    PARAMETERS,
    COOKIES,
    HEADERS,
    METHOD;

    private final ArmrConstant name = new ArmrConstant(name().toLowerCase());

    public ArmrConstant getName() {
        return name;
    }
}
