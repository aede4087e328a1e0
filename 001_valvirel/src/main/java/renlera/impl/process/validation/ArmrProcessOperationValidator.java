/*
 * Declares execute as the only key it allows and checks that the symbol table holds an execute
 * declaration, without looking at its value.
 */
package renlera.impl.process.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.impl.constants.ArmrProcessConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validation.ArmrDeclarationValidator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ArmrProcessOperationValidator implements ArmrDeclarationValidator {
    private final Map<String, ArmrObject> visitorSymbolTable;

    public ArmrProcessOperationValidator(Map<String, ArmrObject> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return Collections.singletonList(ArmrProcessConstants.EXECUTE_KEY);
    }

    public void checkExecuteOperation() throws InvalidArmrRuleException {
        // Presence of the key is enough, so an execute declaration with any arguments passes; only
        // a missing one throws.
        if (!visitorSymbolTable.containsKey(ArmrProcessConstants.EXECUTE_KEY.toString())) {
            throw new InvalidArmrRuleException("process rule requires execute(\"path\", ...)");
        }
    }
}
