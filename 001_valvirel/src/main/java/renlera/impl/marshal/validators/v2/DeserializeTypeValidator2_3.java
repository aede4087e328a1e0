/*
 * Widens the accepted deserialization kinds to java and xml by overriding supportedTypes();
 * reading and checking the declaration stay in the base class.
 */
package renlera.impl.marshal.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.impl.constants.ArmrMarshalConstants;
import renlera.impl.marshal.validation.DeserializeTypeValidator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * From 2.3 xml deserialization may be hardened too.
 */
public class DeserializeTypeValidator2_3 extends DeserializeTypeValidator {

  /**
   * Hides the base class's private list; only the override below makes the base methods see it.
   */
  private static final List<ArmrConstant> SUPPORTED_TYPES = Arrays.asList(ArmrMarshalConstants.JAVA, ArmrMarshalConstants.XML);

  public DeserializeTypeValidator2_3(Map<String, ArmrObject> visitorSymbolTable) {
    super(visitorSymbolTable);
  }

  @Override
  protected List<ArmrConstant> supportedTypes() {
    return SUPPORTED_TYPES;
  }
}
