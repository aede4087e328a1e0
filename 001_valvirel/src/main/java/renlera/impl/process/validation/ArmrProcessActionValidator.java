/*
 * Restricts process-rule actions to allow, detect and protect, giving the generic 2.0+ action
 * checks the process rule type and this list.
 */
package renlera.impl.process.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.validation.ArmrActionValidator2_0Plus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ArmrProcessActionValidator extends ArmrActionValidator2_0Plus {
    /**
     * Public so the 2.3 process action validator can share the same list; Arrays.asList returns a
     * fixed-size list, so add or remove throws.
     */
    public static final List<ArmrConstant> SUPPORTED_ACTIONS =
            Arrays.asList(ArmrGeneralConstants.ALLOW_KEY, ArmrGeneralConstants.DETECT_KEY, ArmrGeneralConstants.PROTECT_KEY);

    public ArmrProcessActionValidator(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable, ArmrRuleType.PROCESS);
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return SUPPORTED_ACTIONS;
    }
}
