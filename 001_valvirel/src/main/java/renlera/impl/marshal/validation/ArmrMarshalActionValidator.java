/*
 * Limits marshal rule actions to detect and protect under the 2.0-and-later action validator for
 * the MARSHAL rule type; allow is not in the list.
 */
package renlera.impl.marshal.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.validation.ArmrActionValidator2_0Plus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ArmrMarshalActionValidator extends ArmrActionValidator2_0Plus {

    /**
     * Public so the 2.3 marshal action validator can reuse it; because the list is shared, a set()
     * on it would change both validators.
     */
    public static final List<ArmrConstant> SUPPORTED_ACTIONS = Arrays.asList(
            ArmrGeneralConstants.DETECT_KEY, ArmrGeneralConstants.PROTECT_KEY
    );

    public ArmrMarshalActionValidator(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable, ArmrRuleType.MARSHAL);
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return SUPPORTED_ACTIONS;
    }
}
