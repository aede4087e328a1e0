/*
 * Extends the 1.1 patch validation with an occurrences step: the inherited checks run first, then
 * the occurrence values for the patch target are validated and added to the same rule builder.
 */
package renlera.impl.patch.validators.v1;

import renlera.api.ArmrObject;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.patch.ArmrPatchRuleBuilder;
import renlera.impl.patch.validation.ArmrOccurrencesValidator;

import java.util.Map;

public class ArmrPatchValidator1_2 extends ArmrPatchValidator1_1 {
    private final ArmrOccurrencesValidator occurrencesValidator;

    public ArmrPatchValidator1_2(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable);
        this.occurrencesValidator = new ArmrOccurrencesValidator(visitorSymbolTable);
    }

    @Override
    public ArmrPatchRuleBuilder validate() throws InvalidArmrRuleException {
        super.validate();
        // builder and patchTargetKey come from the superclass, and super.validate() runs first so
        // its failures surface before occurrences are checked.
        return builder.addOccurrences(occurrencesValidator.validateOccurrencesValues(patchTargetKey));
    }
}
