/*
 * Validates a sanitization rule and fills an ArmrSanitizationRuleBuilder with its name, target OS
 * list, request URIs, undetermined setting and action. The structure validator is fed three
 * validators: the request validator, the action validator and an inline validator that admits only
 * undetermined. The allowed declarations are therefore those of the request validator, detect,
 * protect and undetermined. Every later step reads the same symbol table, and only after that
 * structure check has passed.
 */
package renlera.impl.sanitization.validators.v2;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.api.sanitization.ArmrSanitization;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.constants.ArmrSanitizationConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validation.ArmrActionValidator;
import renlera.impl.core.validation.ArmrActionValidator2_3Plus;
import renlera.impl.core.validation.ArmrDeclarationValidator;
import renlera.impl.core.validation.ArmrRequestValidator;
import renlera.impl.core.validation.ArmrRuleStructureValidator2_0Plus;
import renlera.impl.core.validation.RuleNameValidator;
import renlera.impl.core.validation.TargetOSValidator;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.impl.sanitization.ArmrSanitizationRuleBuilder;
import renlera.impl.sanitization.ArmrUndeterminedImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * sanitization("name") { request("/uri", ...) undetermined(values: safe|unsafe) detect|protect(...) }.
 * Without undetermined, undetermined values are unsafe.
 */
public class ArmrSanitizationValidator2_3 implements Validatable<ArmrSanitizationRuleBuilder, InvalidArmrRuleException> {

    /**
     * Only detect and protect; the anonymous action validator below returns this list in place of
     * its inherited keys.
     */
    private static final List<ArmrConstant> SUPPORTED_ACTIONS =
            Arrays.asList(ArmrGeneralConstants.DETECT_KEY, ArmrGeneralConstants.PROTECT_KEY);

    private final ArmrSanitizationRuleBuilder builder = new ArmrSanitizationRuleBuilder();
    private final Map<String, ArmrObject> visitorSymbolTable;
    private final TargetOSValidator targetOSValidator;
    private final RuleNameValidator ruleNameValidator;
    private final ArmrRuleStructureValidator2_0Plus structureValidator;
    private final ArmrRequestValidator requestValidator;
    private final ArmrActionValidator actionValidator;

    public ArmrSanitizationValidator2_3(Map<String, ArmrObject> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
        final ArmrObject ruleObject = visitorSymbolTable.get(ArmrSanitizationConstants.SANITIZATION_KEY.toString());
        this.targetOSValidator = new TargetOSValidator(ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.OS_KEY, ruleObject));
        this.ruleNameValidator = new RuleNameValidator(ruleObject);
        this.structureValidator = new ArmrRuleStructureValidator2_0Plus(visitorSymbolTable, ArmrRuleType.SANITIZATION);
        this.requestValidator = new ArmrRequestValidator(visitorSymbolTable, ArmrSanitization.ANY_URI);
        // The anonymous subclass narrows the 2.3 action validator's allowed keys for this rule
        // type and inherits all of its other behaviour.
        this.actionValidator = new ArmrActionValidator2_3Plus(visitorSymbolTable, ArmrRuleType.SANITIZATION) {
            @Override
            public List<ArmrConstant> allowedKeys() {
                return SUPPORTED_ACTIONS;
            }
        };
    }

    @Override
    public ArmrSanitizationRuleBuilder validate() throws InvalidArmrRuleException {
        // The undetermined check is an inline validator because it only has to declare its key;
        // validateUndetermined reads the value later.
        structureValidator.feedValidators(requestValidator, actionValidator, new ArmrDeclarationValidator() {
            @Override
            public List<ArmrConstant> allowedKeys() {
                return Collections.singletonList(ArmrSanitizationConstants.UNDETERMINED_KEY);
            }
        });
        structureValidator.validateAllowedDeclarations();
        // Errors surface in chain order: rule name, OS list, URIs, undetermined, action.
        return builder.addRuleName(ruleNameValidator.validateRuleName())
                .addTargetOSList(targetOSValidator.validateTargetOSList())
                .addUriPaths(requestValidator.validateUriPaths())
                .addUndetermined(new ArmrUndeterminedImpl(validateUndetermined()))
                .addAction(actionValidator.validateArmrAction());
    }

    /**
     * Maps the declaration to a boolean. An absent declaration gives FALSE, the same result as
     * values: unsafe. undetermined(values: safe) gives TRUE and undetermined(values: unsafe) gives
     * FALSE; any other value throws.
     */
    private ArmrBoolean validateUndetermined() {
        ArmrObject undetermined = visitorSymbolTable.get(ArmrSanitizationConstants.UNDETERMINED_KEY.toString());
        if (undetermined == null) {
            return ArmrBoolean.FALSE;
        }
        ArmrObject values = ArmrInterpreterUtils.findArmrNamedValue(ArmrSanitizationConstants.VALUES_KEY, undetermined);
        // size() == 1 requires values to be the declaration's only argument: undetermined(values:
        // safe, x: y) has size 2 and falls through to the exception.
        if (ArmrSanitizationConstants.SAFE.equals(values) && ((ArmrList) undetermined).size() == 1) {
            return ArmrBoolean.TRUE;
        } else if (ArmrSanitizationConstants.UNSAFE.equals(values) && ((ArmrList) undetermined).size() == 1) {
            return ArmrBoolean.FALSE;
        }
        throw new InvalidArmrRuleException("undetermined takes values: safe or values: unsafe, found " + undetermined);
    }
}
