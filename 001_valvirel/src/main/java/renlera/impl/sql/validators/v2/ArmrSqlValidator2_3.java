/*
 * Validates sql rules for version 2.3. It works as 2.0 does, except that the action validator is
 * swapped for the 2.3-plus one and injection may also be attempts. The swap happens after the 2.0
 * constructor finishes, so validate uses the new validator.
 */
package renlera.impl.sql.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.constants.ArmrSqlConstants;
import renlera.impl.core.validation.ArmrActionValidator2_3Plus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * As 2.0, with the 2.3 action (stacktrace) and injection(attempts).
 */
public class ArmrSqlValidator2_3 extends ArmrSqlValidator2_0 {

    public ArmrSqlValidator2_3(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable);
        // This discards the 2.0-plus action validator that the superclass constructor built and
        // keeps the same allowed action keys.
        this.actionValidator = new ArmrActionValidator2_3Plus(visitorSymbolTable, ArmrRuleType.SQL) {
            @Override
            public List<ArmrConstant> allowedKeys() {
                return SUPPORTED_ACTIONS;
            }
        };
    }

    @Override
    protected List<ArmrConstant> detectionModes() {
        // EXPLOITS stays first, so an undeclared injection still defaults to exploits.
        return Arrays.asList(ArmrSqlConstants.EXPLOITS, ArmrSqlConstants.ATTEMPTS);
    }
}
