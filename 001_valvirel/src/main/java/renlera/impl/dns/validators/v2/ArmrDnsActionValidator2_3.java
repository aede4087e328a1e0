/*
 * DNS action validator built on the 2.3+ action validation base. It reuses the 2.0 DNS validator's
 * action list, so both accept the same action keys.
 */
package renlera.impl.dns.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.validation.ArmrActionValidator2_3Plus;
import renlera.impl.dns.validation.ArmrDnsActionValidator;

import java.util.List;
import java.util.Map;

public class ArmrDnsActionValidator2_3 extends ArmrActionValidator2_3Plus {

    public ArmrDnsActionValidator2_3(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable, ArmrRuleType.DNS);
    }

    /**
     * Returns the shared list itself, so the keys here always match the 2.0 DNS validator's.
     */
    @Override
    public List<ArmrConstant> allowedKeys() {
        return ArmrDnsActionValidator.SUPPORTED_ACTIONS;
    }
}
