/*
 * Sets the parameter list for the version line that starts at 2.0 and leaves the action keys to
 * per-rule-type subclasses. Stacktrace is absent here, so an action naming it is rejected unless
 * it is an attribute the subclass accepts.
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
 * An action takes message, severity and log.
 */
public abstract class ArmrActionValidator2_0Plus extends ArmrActionValidator {

    private static final List<ArmrConstant> PARAMETERS = Arrays.asList(
            ArmrGeneralConstants.MESSAGE_KEY, ArmrGeneralConstants.SEVERITY_KEY, ArmrGeneralConstants.LOG_KEY);

    public ArmrActionValidator2_0Plus(Map<String, ArmrObject> visitorSymbolTable, ArmrRuleType ruleType) {
        super(visitorSymbolTable, ruleType);
    }

    @Override
    protected List<ArmrConstant> allowedParameters() {
        return PARAMETERS;
    }
}
