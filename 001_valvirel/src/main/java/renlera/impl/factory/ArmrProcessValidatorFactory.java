/*
 * Chooses the process rule validator for a runtime version: the span from v2_0 to v2_3 gets
 * ArmrProcessValidator2_0, and versions at or above v2_3 that the span did not take get
 * ArmrProcessValidator2_3.
 */
package renlera.impl.factory;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.process.ArmrProcessRuleBuilder;
import renlera.impl.process.validators.v2.ArmrProcessValidator2_0;
import renlera.impl.process.validators.v2.ArmrProcessValidator2_3;

import java.util.Map;

class ArmrProcessValidatorFactory {
	
	private ArmrProcessValidatorFactory() {}
	
	static Validatable<ArmrProcessRuleBuilder, InvalidArmrRuleException> createValidator(
			final ArmrVersion version, Map<String, ArmrObject> visitorSymbolTable) {
		// Both constructors receive the same symbol table instance; only an identical
		// ArmrBoolean.TRUE counts as a match.
		if(version.isWithinRange(ArmrVersionImpl.v2_0, ArmrVersionImpl.v2_3) == ArmrBoolean.TRUE) {
			return new ArmrProcessValidator2_0(visitorSymbolTable);
		} else if(version.greaterOrEqualThan(ArmrVersionImpl.v2_3) == ArmrBoolean.TRUE) {
			return new ArmrProcessValidator2_3(visitorSymbolTable);
		}
		return null;
	}

}
