/*
 * Adds stacktrace to the message, severity and log parameters; ArmrActionValidator stores its
 * value unchecked. This class extends ArmrActionValidator directly, so subclasses still choose the
 * action keys and whether attributes are allowed.
 */
package renlera.impl.core.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.constants.ArmrGeneralConstants;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * From 2.3 an action also takes stacktrace (full).
 */
public abstract class ArmrActionValidator2_3Plus extends ArmrActionValidator {

    /**
     * Order is irrelevant; the base class only calls contains on it.
     */
    private static final List<ArmrConstant> PARAMETERS = Arrays.asList(ArmrGeneralConstants.MESSAGE_KEY,
            ArmrGeneralConstants.SEVERITY_KEY, ArmrGeneralConstants.LOG_KEY, ArmrGeneralConstants.STACKTRACE_KEY);

    public ArmrActionValidator2_3Plus(Map<String, ArmrObject> visitorSymbolTable, ArmrRuleType ruleType) {
        super(visitorSymbolTable, ruleType);
    }

    @Override
    protected List<ArmrConstant> allowedParameters() {
        return PARAMETERS;
    }
}
