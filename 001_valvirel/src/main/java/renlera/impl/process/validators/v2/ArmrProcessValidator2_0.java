/*
 * Validates a 2.0 process rule held in the interpreter's symbol table and collects the results
 * into a process rule builder. The constructor creates one validator for each concern and reads
 * the process entry for the target OS and the rule name. validate() first passes the operation and
 * action validators to the structure validator and checks the allowed declarations. It then checks
 * the execute operation. Only after that does it fill the builder, in this order: target OS, name,
 * execute paths, action.
 */
package renlera.impl.process.validators.v2;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.constants.ArmrProcessConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validation.ArmrActionValidator;
import renlera.impl.core.validation.ArmrPathValidator;
import renlera.impl.core.validation.ArmrRuleStructureValidator2_0Plus;
import renlera.impl.core.validation.RuleNameValidator;
import renlera.impl.core.validation.TargetOSValidator;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.impl.process.ArmrProcessRuleBuilder;
import renlera.impl.process.validation.ArmrProcessActionValidator;
import renlera.impl.process.validation.ArmrProcessOperationValidator;

import java.util.Map;

public class ArmrProcessValidator2_0 implements Validatable<ArmrProcessRuleBuilder, InvalidArmrRuleException> {
    protected final ArmrProcessRuleBuilder builder = new ArmrProcessRuleBuilder();

    private final TargetOSValidator targetOSValidator;
    private final ArmrRuleStructureValidator2_0Plus structureValidator;
    private final RuleNameValidator ruleNameValidator;
    private final ArmrProcessOperationValidator operationValidator;
    private final ArmrPathValidator pathValidator;
    /**
     * Protected and non-final so a subclass constructor can replace it, and validate() uses
     * whichever instance is set at that point.
     */
    protected ArmrActionValidator actionValidator;

    public ArmrProcessValidator2_0(Map<String, ArmrObject> visitorSymbolTable) {
        // If the table has no process entry, Map.get returns null, and that null is passed on to
        // the OS lookup and the name validator.
        final ArmrObject processRuleObject = visitorSymbolTable.get(ArmrProcessConstants.PROCESS_KEY.toString());
        this.targetOSValidator = new TargetOSValidator(ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.OS_KEY, processRuleObject));
        this.structureValidator = new ArmrRuleStructureValidator2_0Plus(visitorSymbolTable, ArmrRuleType.PROCESS);
        this.ruleNameValidator = new RuleNameValidator(processRuleObject);
        this.operationValidator = new ArmrProcessOperationValidator(visitorSymbolTable);
        this.pathValidator = new ArmrPathValidator(visitorSymbolTable);
        this.actionValidator = new ArmrProcessActionValidator(visitorSymbolTable);
    }

    @Override
    public ArmrProcessRuleBuilder validate() throws InvalidArmrRuleException {
        structureValidator.feedValidators(operationValidator, actionValidator);
        structureValidator.validateAllowedDeclarations();
        operationValidator.checkExecuteOperation();

        // The target OS list is validated once and reused, because the execute path validation
        // takes it as input.
        final ArmrList targetOSList = targetOSValidator.validateTargetOSList();
        return builder.addTargetOSList(targetOSList)
                .addRuleName(ruleNameValidator.validateRuleName())
                .addProcessList(pathValidator.validatePaths(ArmrProcessConstants.EXECUTE_KEY, targetOSList))
                .addAction(actionValidator.validateArmrAction());
    }
}
