/*
 * Moves marshal action checking onto the 2.3-and-later base for the MARSHAL rule type, keeping the
 * same permitted actions as the 2.0 marshal validator.
 */
package renlera.impl.marshal.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.validation.ArmrActionValidator2_3Plus;
import renlera.impl.marshal.validation.ArmrMarshalActionValidator;

import java.util.List;
import java.util.Map;

public class ArmrMarshalActionValidator2_3 extends ArmrActionValidator2_3Plus {
  public ArmrMarshalActionValidator2_3(Map<String, ArmrObject> visitorSymbolTable) {
    super(visitorSymbolTable, ArmrRuleType.MARSHAL);
  }

  @Override
  public List<ArmrConstant> allowedKeys() {
    // Reusing the 2.0 list keeps detect and protect as the only marshal actions in both versions.
    return ArmrMarshalActionValidator.SUPPORTED_ACTIONS;
  }
}
