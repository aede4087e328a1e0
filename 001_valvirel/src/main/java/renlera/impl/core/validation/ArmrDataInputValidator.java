/*
 * Reads the input declaration from the symbol table once, when constructed. validateDataInputs
 * then checks it: an absent input is optional and yields null, and a present one must be a
 * non-empty list of constants. allowedKeys lets the structure validator accept input as a
 * declaration.
 */
package renlera.impl.core.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.InvalidArmrRuleException;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * input(httprequest, database, ...): the inputs whose taint a rule looks at, as constants.
 */
public class ArmrDataInputValidator implements ArmrDeclarationValidator {
    private final ArmrObject inputs;

    public ArmrDataInputValidator(Map<String, ArmrObject> visitorSymbolTable) {
        this.inputs = visitorSymbolTable.get(ArmrGeneralConstants.INPUT_KEY.toString());
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return Collections.singletonList(ArmrGeneralConstants.INPUT_KEY);
    }

    /**
     * @return the inputs, or null when not declared
     */
    public ArmrList validateDataInputs() throws InvalidArmrRuleException {
        if (inputs == null) {
            return null;
        }
        ArmrList list = (ArmrList) inputs;
        // input with no arguments is an error, unlike leaving input out, which returns null.
        if (list.size() == 0) {
            throw new InvalidArmrRuleException("\"input\" requires at least one input");
        }
        // Only the kind is checked; any constant is accepted, and the list is returned as
        // declared.
        for (ArmrObject o : list.getArmrObjects()) {
            if (!(o instanceof ArmrConstant)) {
                throw new InvalidArmrRuleException("\"input\" takes constants, found " + o);
            }
        }
        return list;
    }
}
