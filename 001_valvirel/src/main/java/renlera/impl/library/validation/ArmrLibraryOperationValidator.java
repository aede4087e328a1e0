/*
 * Declaration validator that admits load as the only declaration key for library rules and checks
 * nothing else itself.
 */
package renlera.impl.library.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.impl.constants.ArmrLibraryConstants;
import renlera.impl.core.validation.ArmrDeclarationValidator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A library rule declares load("path", ...); the path validator checks its values.
 */
public class ArmrLibraryOperationValidator implements ArmrDeclarationValidator {

  public ArmrLibraryOperationValidator(Map<String, ArmrObject> visitorSymbolTable) {
  }

  @Override
  public List<ArmrConstant> allowedKeys() {
    // singletonList is immutable, so callers cannot add keys to the returned list.
    return Collections.singletonList(ArmrLibraryConstants.LOAD_KEY);
  }
}
