/*
 * Chooses the marshal rule validator for a runtime version and builds it with the visitor's symbol
 * table; this class is public and has no private constructor.
 */
package renlera.impl.factory;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.marshal.ArmrMarshalRuleBuilder;
import renlera.impl.marshal.validators.v2.ArmrMarshalValidator2_0;
import renlera.impl.marshal.validators.v2.ArmrMarshalValidator2_3;

import java.util.Map;

public class ArmrMarshalValidatorFactory {
	
	public static Validatable<ArmrMarshalRuleBuilder, InvalidArmrRuleException> createValidator(
			final ArmrVersion version, Map<String, ArmrObject> visitorSymbolTable) {
		// A null version throws NullPointerException at this call; the first test returning TRUE
		// decides.
		if(version.isWithinRange(ArmrVersionImpl.v2_0, ArmrVersionImpl.v2_3) == ArmrBoolean.TRUE) {
			return new ArmrMarshalValidator2_0(visitorSymbolTable);
		} else if(version.greaterOrEqualThan(ArmrVersionImpl.v2_3) == ArmrBoolean.TRUE) {
			return new ArmrMarshalValidator2_3(visitorSymbolTable);
		}
		// A version passing neither test gets null.
		return null;
	}

}
