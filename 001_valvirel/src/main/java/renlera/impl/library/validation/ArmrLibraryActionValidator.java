/*
 * Action validator for library rules that keeps the inherited 2.0 action checks and only narrows
 * which action keys are accepted.
 */
package renlera.impl.library.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.validation.ArmrActionValidator2_0Plus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ArmrLibraryActionValidator extends ArmrActionValidator2_0Plus {

  /**
   * Before 2.3 a library rule cannot allow.
   */
  private static final List<ArmrConstant> SUPPORTED_ACTIONS =
      Arrays.asList(ArmrGeneralConstants.DETECT_KEY, ArmrGeneralConstants.PROTECT_KEY);

  public ArmrLibraryActionValidator(Map<String, ArmrObject> visitorSymbolTable) {
    super(visitorSymbolTable, ArmrRuleType.LIBRARY);
  }

  @Override
  public List<ArmrConstant> allowedKeys() {
    // Returns the same fixed-size list on every call, so detect and protect are the only accepted
    // keys and allow is absent.
    return SUPPORTED_ACTIONS;
  }
}
