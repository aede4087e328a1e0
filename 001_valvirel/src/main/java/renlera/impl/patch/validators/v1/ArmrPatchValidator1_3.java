/*
 * Adds checksum validation on top of the 1.2 patch checks, reusing the inherited builder so each
 * validation stage adds to one rule.
 */
package renlera.impl.patch.validators.v1;

import renlera.api.ArmrObject;
import renlera.impl.constants.ArmrPatchConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.impl.patch.ArmrPatchRuleBuilder;
import renlera.impl.patch.validation.ArmrChecksumValidator;

import java.util.Map;

public class ArmrPatchValidator1_3 extends ArmrPatchValidator1_2 {
    private final ArmrChecksumValidator checksumValidator;

    public ArmrPatchValidator1_3(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable);

        // The checksum values are read once, at construction, from the checksums named value
        // inside the function entry of the symbol table.
        this.checksumValidator = new ArmrChecksumValidator(ArmrInterpreterUtils.findArmrNamedValue(ArmrPatchConstants.CHECKSUMS_KEY, visitorSymbolTable.get(ArmrPatchConstants.FUNCTION_KEY.toString())));
    }

    @Override
    public ArmrPatchRuleBuilder validate() throws InvalidArmrRuleException {
        super.validate();
        // Checksums are added only after every inherited stage has passed.
        return builder.addChecksums(checksumValidator.validateChecksumValues());
    }
}
