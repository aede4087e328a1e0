/*
 * Applies the 2.3+ action rules to process rules while reusing the action list of the 2.0 process
 * validator, so both versions accept the same three actions.
 */
package renlera.impl.process.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.validation.ArmrActionValidator2_3Plus;
import renlera.impl.process.validation.ArmrProcessActionValidator;

import java.util.List;
import java.util.Map;

public class ArmrProcessActionValidator2_3 extends ArmrActionValidator2_3Plus {
    public ArmrProcessActionValidator2_3(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable, ArmrRuleType.PROCESS);
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return ArmrProcessActionValidator.SUPPORTED_ACTIONS;
    }
}
