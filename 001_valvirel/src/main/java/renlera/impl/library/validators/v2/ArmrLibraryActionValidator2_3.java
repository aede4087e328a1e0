/*
 * Limits library rule actions under the 2.3-and-later action validator to allow, detect and
 * protect, for the LIBRARY rule type, by overriding allowedKeys.
 */
package renlera.impl.library.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.validation.ArmrActionValidator2_3Plus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ArmrLibraryActionValidator2_3 extends ArmrActionValidator2_3Plus {
  /**
   * Arrays.asList gives a fixed-size list, and allowedKeys returns this one shared instance, so
   * entries can't be added or removed, but a set() would change it for every validator.
   */
  private static final List<ArmrConstant> SUPPORTED_ACTIONS = Arrays.asList(
      ArmrGeneralConstants.ALLOW_KEY, ArmrGeneralConstants.DETECT_KEY, ArmrGeneralConstants.PROTECT_KEY
  );

  public ArmrLibraryActionValidator2_3(Map<String, ArmrObject> visitorSymbolTable) {
    super(visitorSymbolTable, ArmrRuleType.LIBRARY);
  }

  @Override
  public List<ArmrConstant> allowedKeys() {
    return SUPPORTED_ACTIONS;
  }
}
