/*
 * Validates a socket rule and fills an ArmrSocketRuleBuilder with its name, target OS list,
 * operation and action. A socket-specific structure validator is fed the operation and action
 * validators and checks that only their keys are declared. Afterwards it cross-checks the parsed
 * operation against the parsed action. The operation and action are validated into locals before
 * the builder chain because the cross-check needs both.
 */
package renlera.impl.socket.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrRuleType;
import renlera.api.socket.ArmrSocketOperation;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.constants.ArmrSocketConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validation.ArmrActionValidator;
import renlera.impl.core.validation.ArmrActionValidator2_0Plus;
import renlera.impl.core.validation.RuleNameValidator;
import renlera.impl.core.validation.TargetOSValidator;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.impl.socket.ArmrSocketRuleBuilder;
import renlera.impl.socket.validation.ArmrSocketOperationValidator;
import renlera.impl.socket.validation.ArmrSocketStructureValidator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * socket("name") { connect|bind|listen|accept("host:port") action(...) }. An accept action may
 * carry an attribute, as in allow(upgrade-tls: any) or protect(secure: any), when the host is a
 * wildcard address.
 */
public class ArmrSocketValidator2_1 implements Validatable<ArmrSocketRuleBuilder, InvalidArmrRuleException> {

    /**
     * Protected and static, so subclasses can reuse the same list; the anonymous action validator
     * reports it as its allowed keys.
     */
    protected static final List<ArmrConstant> SUPPORTED_ACTIONS = Arrays.asList(
            ArmrGeneralConstants.PROTECT_KEY, ArmrGeneralConstants.ALLOW_KEY, ArmrGeneralConstants.DETECT_KEY);

    protected final ArmrSocketRuleBuilder builder = new ArmrSocketRuleBuilder();
    private final TargetOSValidator targetOSValidator;
    private final RuleNameValidator ruleNameValidator;
    private final ArmrSocketStructureValidator structureValidator;
    private final ArmrSocketOperationValidator operationValidator;
    /**
     * Not final, so a subclass constructor can swap in a newer action validator.
     */
    protected ArmrActionValidator actionValidator;

    public ArmrSocketValidator2_1(Map<String, ArmrObject> visitorSymbolTable) {
        final ArmrObject ruleObject = visitorSymbolTable.get(ArmrSocketConstants.SOCKET_KEY.toString());
        this.targetOSValidator = new TargetOSValidator(ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.OS_KEY, ruleObject));
        this.ruleNameValidator = new RuleNameValidator(ruleObject);
        this.structureValidator = new ArmrSocketStructureValidator(visitorSymbolTable);
        this.operationValidator = new ArmrSocketOperationValidator(visitorSymbolTable);
        // The anonymous subclass narrows the actions to SUPPORTED_ACTIONS and answers true to
        // acceptsAttributes; a subclass constructor can still replace the whole field.
        this.actionValidator = new ArmrActionValidator2_0Plus(visitorSymbolTable, ArmrRuleType.SOCKET) {
            @Override
            public List<ArmrConstant> allowedKeys() {
                return SUPPORTED_ACTIONS;
            }

            @Override
            protected boolean acceptsAttributes() {
                return true;
            }
        };
    }

    @Override
    public ArmrSocketRuleBuilder validate() throws InvalidArmrRuleException {
        // Feeding happens in validate(), so an action validator that a subclass constructor puts
        // into the field is the one whose keys are allowed.
        structureValidator.feedValidators(operationValidator, actionValidator);
        structureValidator.validateAllowedDeclarations();
        ArmrSocketOperation operation = operationValidator.validateOperation();
        ArmrAction action = actionValidator.validateArmrAction();
        // Runs only after both parts have passed their own checks, and any exception here leaves
        // the builder untouched, since the chain below has not run yet.
        structureValidator.crossValidate(operation, action);
        // Rule name and OS list are validated last, so a bad operation or action is reported
        // before them.
        return builder.addRuleName(ruleNameValidator.validateRuleName())
                .addTargetOSList(targetOSValidator.validateTargetOSList())
                .addOperation(operation)
                .addAction(action);
    }
}
