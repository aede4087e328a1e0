/*
 * Validates a marshal rule and fills an ArmrMarshalRuleBuilder with its name, deserialization
 * kinds, action and target operating systems. The OS list and rule name come from the marshal
 * declaration itself. The structure validator reads the same symbol table and checks that every
 * other declaration is one allowed by the deserialize and action validators it is fed. validate()
 * runs that structure check first, so unknown declarations fail before any value is read.
 */
package renlera.impl.marshal.validators.v2;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.constants.ArmrMarshalConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validation.ArmrActionValidator;
import renlera.impl.core.validation.ArmrRuleStructureValidator2_0Plus;
import renlera.impl.core.validation.RuleNameValidator;
import renlera.impl.core.validation.TargetOSValidator;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.impl.marshal.ArmrMarshalRuleBuilder;
import renlera.impl.marshal.validation.ArmrMarshalActionValidator;
import renlera.impl.marshal.validation.DeserializeTypeValidator;

import java.util.Map;

public class ArmrMarshalValidator2_0 implements Validatable<ArmrMarshalRuleBuilder, InvalidArmrRuleException> {

  /**
   * One builder per validator instance; each call to validate() adds to this same builder and
   * returns it.
   */
  protected final ArmrMarshalRuleBuilder builder = new ArmrMarshalRuleBuilder();
  private final TargetOSValidator targetOSValidator;
  private final ArmrRuleStructureValidator2_0Plus structureValidator;
  private final RuleNameValidator ruleNameValidator;
  /**
   * Not final, so a subclass constructor can swap in newer validators.
   */
  protected ArmrActionValidator actionValidator;
  protected DeserializeTypeValidator deserialTypeValidator;

  public ArmrMarshalValidator2_0(Map<String, ArmrObject> visitorSymbolTable) {
    final ArmrObject marshalRuleObject = visitorSymbolTable.get(ArmrMarshalConstants.MARSHAL_KEY.toString());
    targetOSValidator = new TargetOSValidator(
        ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.OS_KEY, marshalRuleObject));
    structureValidator = new ArmrRuleStructureValidator2_0Plus(visitorSymbolTable, ArmrRuleType.MARSHAL);
    ruleNameValidator = new RuleNameValidator(marshalRuleObject);
    actionValidator = new ArmrMarshalActionValidator(visitorSymbolTable);
    deserialTypeValidator = new DeserializeTypeValidator(visitorSymbolTable);
  }

  @Override
  public ArmrMarshalRuleBuilder validate() throws InvalidArmrRuleException {
    // Feeding happens here rather than in the constructor, so validators that a subclass
    // constructor puts into the protected fields are the ones used.
    structureValidator.feedValidators(deserialTypeValidator, actionValidator);
    structureValidator.validateAllowedDeclarations();
    // Validated before the chain, so an invalid OS list is reported ahead of a bad rule name.
    final ArmrList targetOSList = targetOSValidator.validateTargetOSList();
    return builder.addRuleName(ruleNameValidator.validateRuleName())
        .addDeserializeTypes(deserialTypeValidator.validateDeserializeTypes())
        .addAction(actionValidator.validateArmrAction())
        .addTargetOSList(targetOSList);
  }
}
