/*
 * Lets a code block omit language by having defaultLanguage supply java; an explicitly given
 * language is still checked and must be java.
 */
package renlera.impl.core.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.impl.constants.ArmrPatchConstants;

/**
 * From 2.0 the code language defaults to java.
 */
public class ArmrCodeValidator2_0 extends ArmrCodeValidator {

    public ArmrCodeValidator2_0(ArmrObject codeParameters, ArmrObject sourceCode) {
        super(codeParameters, sourceCode);
    }

    @Override
    protected ArmrConstant defaultLanguage() {
        return ArmrPatchConstants.JAVA_LANGUAGE;
    }
}
