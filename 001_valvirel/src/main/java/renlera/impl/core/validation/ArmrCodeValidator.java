/*
 * Turns a parsed code block into an ArmrCodeImpl. It requires both the parameter part and a string
 * body. The language comes from the language named value or, failing that, defaultLanguage, and
 * only java is accepted. The block delimiters are stripped from the body. Version subclasses
 * change only defaultLanguage.
 */
package renlera.impl.core.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrCode;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.constants.ArmrPatchConstants;
import renlera.impl.core.ArmrCodeImpl;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.interpreter.ArmrInterpreterUtils;

/**
 * code(language: java) {{ ... }}: before 2.0 the language must be given.
 */
public class ArmrCodeValidator {
    private final ArmrObject codeParameters;
    private final ArmrObject sourceCode;

    public ArmrCodeValidator(ArmrObject codeParameters, ArmrObject sourceCode) {
        this.codeParameters = codeParameters;
        this.sourceCode = sourceCode;
    }

    /**
     * The language when none is given, or null if it must be given.
     */
    protected ArmrConstant defaultLanguage() {
        return null;
    }

    public ArmrCode validateCode() throws InvalidArmrRuleException {
        // A missing parameter part and a non-string body fail with the same message.
        if (codeParameters == null || !(sourceCode instanceof ArmrString)) {
            throw new InvalidArmrRuleException("rule requires a code block: code(language: java) {{ ... }}");
        }
        ArmrObject language = ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.LANGUAGE_KEY, codeParameters);
        if (language == null) {
            language = defaultLanguage();
        }
        // equals is called on the constant, so a null language fails this check instead of
        // throwing NullPointerException. A null language arises when none is given and there is no
        // default.
        if (!ArmrPatchConstants.JAVA_LANGUAGE.equals(language)) {
            throw new InvalidArmrRuleException("code language must be java, found " + language);
        }
        // Two characters are cut from each end and the rest is trimmed. For example, "{{ return x;
        // }}" becomes "return x;", and "{{}}" becomes an empty code text.
        String text = sourceCode.toString();
        // The block token keeps its {{ }} delimiters.
        return new ArmrCodeImpl(new ArmrString(text.substring(2, text.length() - 2).trim()));
    }
}
