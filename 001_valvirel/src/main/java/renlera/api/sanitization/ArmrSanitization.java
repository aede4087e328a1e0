package renlera.api.sanitization;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrActionableRule;

/**
 * sanitization("name") { request("/uri", ...) undetermined(values: safe|unsafe) action(...) }
 */
public interface ArmrSanitization extends ArmrActionableRule {

    /**
     * The URI of a rule for every request.
     */
    ArmrString ANY_URI = new ArmrString("*");

    /**
     * The request URIs (strings); [ANY_URI] without a request key.
     */
    ArmrList getUriPaths();

    /**
     * How values that are neither safe nor an attack are treated.
     */
    ArmrUndetermined getUndetermined();
}
