/*
 * Upgrades the 2.0 marshal validator to 2.3 by swapping in the 2.3 action and deserialize-type
 * validators.
 */
package renlera.impl.marshal.validators.v2;

import renlera.api.ArmrObject;

import java.util.Map;

public class ArmrMarshalValidator2_3 extends ArmrMarshalValidator2_0 {
  public ArmrMarshalValidator2_3(Map<String, ArmrObject> visitorSymbolTable) {
    super(visitorSymbolTable);
    // These assignments run after super() and overwrite the validators the 2.0 constructor set.
    actionValidator = new ArmrMarshalActionValidator2_3(visitorSymbolTable);
    deserialTypeValidator = new DeserializeTypeValidator2_3(visitorSymbolTable);
  }
}
