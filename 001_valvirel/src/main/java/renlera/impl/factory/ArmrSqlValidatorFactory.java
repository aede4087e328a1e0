/*
 * Chooses among three SQL rule validators by version: the v2_0 to v2_3 span, the v2_3 to v2_4
 * span, and anything else at or above v2_4, passing the visitor's symbol table to the one chosen.
 */
package renlera.impl.factory;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.sql.ArmrSqlRuleBuilder;
import renlera.impl.sql.validators.v2.ArmrSqlValidator2_0;
import renlera.impl.sql.validators.v2.ArmrSqlValidator2_3;
import renlera.impl.sql.validators.v2.ArmrSqlValidator2_4;

import java.util.Map;

public class ArmrSqlValidatorFactory {
	
	public static Validatable<ArmrSqlRuleBuilder, InvalidArmrRuleException> createValidator(
			final ArmrVersion version, Map<String, ArmrObject> visitorSymbolTable) {
		if(version.isWithinRange(ArmrVersionImpl.v2_0, ArmrVersionImpl.v2_3) == ArmrBoolean.TRUE) {
			return new ArmrSqlValidator2_0(visitorSymbolTable);
		} else if(version.isWithinRange(ArmrVersionImpl.v2_3, ArmrVersionImpl.v2_4) == ArmrBoolean.TRUE) {
			return new ArmrSqlValidator2_3(visitorSymbolTable);
		} else if(version.greaterOrEqualThan(ArmrVersionImpl.v2_4) == ArmrBoolean.TRUE) {
			return new ArmrSqlValidator2_4(visitorSymbolTable);
		}
		// A version passing no test gets null.
		return null;
	}
}
