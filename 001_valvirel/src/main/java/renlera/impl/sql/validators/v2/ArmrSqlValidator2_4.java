/*
 * Validates sql rules for version 2.4 by allowing a permit declaration and reading it after all
 * the 2.3 checks have passed.
 */
package renlera.impl.sql.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.impl.constants.ArmrSqlConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.sql.ArmrSqlRuleBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * As 2.3, with permit(option).
 */
public class ArmrSqlValidator2_4 extends ArmrSqlValidator2_3 {

    public ArmrSqlValidator2_4(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable);
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        // The list is copied into an ArrayList because the inherited one comes from Arrays.asList,
        // which has a fixed size, so add on it would throw.
        List<ArmrConstant> keys = new ArrayList<>(super.allowedKeys());
        keys.add(ArmrSqlConstants.PERMIT_KEY);
        return keys;
    }

    @Override
    public ArmrSqlRuleBuilder validate() throws InvalidArmrRuleException {
        // Permit is read only after everything else validates. With no allowed list, any single
        // value passes, and an undeclared permit stays null.
        return super.validate().addPermit(validateSingleValue(ArmrSqlConstants.PERMIT_KEY, null));
    }
}
