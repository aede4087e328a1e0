/*
 * Action validator for DNS rules on the 2.0+ action validation base. It limits the accepted action
 * keys to protect, allow and detect.
 */
package renlera.impl.dns.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.validation.ArmrActionValidator2_0Plus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ArmrDnsActionValidator extends ArmrActionValidator2_0Plus {

    /**
     * Shared with the 2.3 DNS action validator, so changing it affects both. Arrays.asList gives a
     * fixed-size list.
     */
    public static final List<ArmrConstant> SUPPORTED_ACTIONS =
        Arrays.asList(ArmrGeneralConstants.PROTECT_KEY, ArmrGeneralConstants.ALLOW_KEY, ArmrGeneralConstants.DETECT_KEY);

    public ArmrDnsActionValidator(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable, ArmrRuleType.DNS);
    }

    @Override public List<ArmrConstant> allowedKeys() {
        return SUPPORTED_ACTIONS;
    }
}
