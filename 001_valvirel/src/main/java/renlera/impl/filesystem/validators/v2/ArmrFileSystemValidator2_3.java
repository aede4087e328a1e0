/*
 * Validates filesystem rules just as ArmrFileSystemValidator2_0 does, except that the action step
 * uses a 2.3-plus action validator limited to the same SUPPORTED_ACTIONS.
 */
package renlera.impl.filesystem.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.validation.ArmrActionValidator2_3Plus;

import java.util.List;
import java.util.Map;

/**
 * As 2.0, with the 2.3 action (stacktrace).
 */
public class ArmrFileSystemValidator2_3 extends ArmrFileSystemValidator2_0 {

    public ArmrFileSystemValidator2_3(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable);
        // Replaces the validator the superclass constructor built; validate reads the field only
        // when it runs, so this one is used.
        this.actionValidator = new ArmrActionValidator2_3Plus(visitorSymbolTable, ArmrRuleType.FILESYSTEM) {
            @Override
            public List<ArmrConstant> allowedKeys() {
                return SUPPORTED_ACTIONS;
            }
        };
    }
}
