/*
 * Keeps all 1.5 patch validation but replaces the inherited code validator with the 2.0 one, built
 * from the code and source-code entries of the symbol table.
 */
package renlera.impl.patch.validators.v2;

import renlera.api.ArmrObject;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.validation.ArmrCodeValidator2_0;
import renlera.impl.patch.validators.v1.ArmrPatchValidator1_5;

import java.util.Map;

public class ArmrPatchValidatorUpTo2_0 extends ArmrPatchValidator1_5 {
    public ArmrPatchValidatorUpTo2_0(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable);
        this.codeValidator = new ArmrCodeValidator2_0(visitorSymbolTable.get(ArmrGeneralConstants.CODE_KEY.toString()), visitorSymbolTable.get(ArmrGeneralConstants.SOURCE_CODE_KEY.toString()));
    }
}
