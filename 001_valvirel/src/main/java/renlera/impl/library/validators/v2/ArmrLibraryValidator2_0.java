/*
 * Checks a library rule found in the interpreter's symbol table and assembles it into an
 * ArmrLibraryRuleBuilder. The constructor builds one sub-validator per concern. validate() checks
 * structure first, then the target OS list, and passes that list to path validation before adding
 * the name, libraries, action and OS list to the builder.
 */
package renlera.impl.library.validators.v2;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.constants.ArmrLibraryConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validation.ArmrActionValidator;
import renlera.impl.core.validation.ArmrPathValidator;
import renlera.impl.core.validation.ArmrRuleStructureValidator2_0Plus;
import renlera.impl.core.validation.RuleNameValidator;
import renlera.impl.core.validation.TargetOSValidator;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.impl.library.ArmrLibraryRuleBuilder;
import renlera.impl.library.validation.ArmrLibraryActionValidator;
import renlera.impl.library.validation.ArmrLibraryOperationValidator;

import java.util.Map;

public class ArmrLibraryValidator2_0 implements Validatable<ArmrLibraryRuleBuilder, InvalidArmrRuleException> {

  protected final ArmrLibraryRuleBuilder builder;
  private final RuleNameValidator ruleNameValidator;
  private final ArmrLibraryOperationValidator operationValidator;
  private final ArmrRuleStructureValidator2_0Plus libraryStructureValidator;
  private final ArmrPathValidator pathValidator;
  /**
   * Protected and non-final so a version-specific subclass can swap in its own action validator
   * after this constructor runs.
   */
  protected ArmrActionValidator actionValidator;
  private final TargetOSValidator targetOSValidator;

  public ArmrLibraryValidator2_0(Map<String, ArmrObject> visitorSymbolTable) {
    this.builder = new ArmrLibraryRuleBuilder();
    // The OS key is looked up inside the library entry rather than at the top level of the symbol
    // table.
    targetOSValidator = new TargetOSValidator(
        ArmrInterpreterUtils.findArmrNamedValue(
            ArmrGeneralConstants.OS_KEY, visitorSymbolTable.get(ArmrLibraryConstants.LIBRARY_KEY.toString())));
    libraryStructureValidator = new ArmrRuleStructureValidator2_0Plus(visitorSymbolTable,
        ArmrRuleType.LIBRARY);
    ruleNameValidator = new RuleNameValidator(visitorSymbolTable.get(ArmrLibraryConstants.LIBRARY_KEY.toString()));
    operationValidator = new ArmrLibraryOperationValidator(visitorSymbolTable);
    pathValidator = new ArmrPathValidator(visitorSymbolTable);
    actionValidator = new ArmrLibraryActionValidator(visitorSymbolTable);
  }

  @Override
  public ArmrLibraryRuleBuilder validate() throws InvalidArmrRuleException {
    //validate structure
    libraryStructureValidator.feedValidators(operationValidator, actionValidator);
    libraryStructureValidator.validateAllowedDeclarations();
    // Computed before the builder chain because path validation needs the validated OS list.
    ArmrList targetOSList = targetOSValidator.validateTargetOSList();

    //validate rule name, libraries and action
    builder.addRuleName(ruleNameValidator.validateRuleName())
        .addLibraryList(pathValidator.validatePaths(ArmrLibraryConstants.LOAD_KEY, targetOSList))
        .addAction(actionValidator.validateArmrAction())
        .addTargetOSList(targetOSList);
    // The builder is created once in the constructor, so repeated calls return the same instance.
    return builder;
  }
}
