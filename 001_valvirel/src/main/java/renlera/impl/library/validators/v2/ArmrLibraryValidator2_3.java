/*
 * Validates library rules as ArmrLibraryValidator2_0 does, with actionValidator replaced by
 * ArmrLibraryActionValidator2_3 once the superclass constructor has run.
 */
package renlera.impl.library.validators.v2;

import renlera.api.ArmrObject;

import java.util.Map;

/**
 * As 2.0, with the 2.3 action: allow as well, and stacktrace.
 */
public class ArmrLibraryValidator2_3 extends ArmrLibraryValidator2_0 {

  public ArmrLibraryValidator2_3(Map<String, ArmrObject> visitorSymbolTable) {
    super(visitorSymbolTable);
    this.actionValidator = new ArmrLibraryActionValidator2_3(visitorSymbolTable);
  }
}
