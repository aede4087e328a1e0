/*
 * Reuses the 2.1 DNS validation and only replaces the inherited actionValidator, after super
 * returns, with the 2.3 action validator.
 */
package renlera.impl.dns.validators.v2;

import renlera.api.ArmrObject;

import java.util.Map;

/**
 * As 2.1, with the 2.3 action (stacktrace).
 */
public class ArmrDnsValidator2_3 extends ArmrDnsValidator2_1 {

    public ArmrDnsValidator2_3(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable);
        this.actionValidator = new ArmrDnsActionValidator2_3(visitorSymbolTable);
    }
}
