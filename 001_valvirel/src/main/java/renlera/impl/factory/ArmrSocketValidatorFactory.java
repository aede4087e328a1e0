/*
 * Chooses the socket rule validator from two lower-bound tests, the higher first, and gives it the
 * visitor's symbol table.
 */
package renlera.impl.factory;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.socket.ArmrSocketRuleBuilder;
import renlera.impl.socket.validators.v2.ArmrSocketValidator2_1;
import renlera.impl.socket.validators.v2.ArmrSocketValidator2_3;

import java.util.Map;

public class ArmrSocketValidatorFactory {
	
	private ArmrSocketValidatorFactory() {}
	
	public static Validatable<ArmrSocketRuleBuilder, InvalidArmrRuleException> createValidator(
			final ArmrVersion version, Map<String, ArmrObject> visitorSymbolTable) {
		// Order matters: a 2.3 version also satisfies the v2_1 test, so checking v2_1 first would
		// hand it ArmrSocketValidator2_1.
		if(version.greaterOrEqualThan(ArmrVersionImpl.v2_3) == ArmrBoolean.TRUE) {
			return new ArmrSocketValidator2_3(visitorSymbolTable);
		} else if(version.greaterOrEqualThan(ArmrVersionImpl.v2_1) == ArmrBoolean.TRUE) {
			return new ArmrSocketValidator2_1(visitorSymbolTable);
		}
		// Versions under v2_1 get null, as no socket validator exists for them.
		return null;
	}

}
