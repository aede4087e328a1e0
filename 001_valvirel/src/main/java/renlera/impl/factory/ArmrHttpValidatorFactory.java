/*
 * Maps a runtime version to one of seven HTTP rule validators, each built with the visitor's
 * symbol table; the class is package-private and reached through ArmrRuleValidatorFactory.
 */
package renlera.impl.factory;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.http.ArmrHttpRuleBuilder;
import renlera.impl.http.validators.v1.ArmrHttpValidator1_4;
import renlera.impl.http.validators.v1.ArmrHttpValidator1_5;
import renlera.impl.http.validators.v1.ArmrHttpValidator1_6;
import renlera.impl.http.validators.v2.ArmrHttpValidator2_0;
import renlera.impl.http.validators.v2.ArmrHttpValidator2_1;
import renlera.impl.http.validators.v2.ArmrHttpValidator2_2;
import renlera.impl.http.validators.v2.ArmrHttpValidator2_3;

import java.util.Map;

class ArmrHttpValidatorFactory {
	
	private ArmrHttpValidatorFactory() {}
	
	static Validatable<ArmrHttpRuleBuilder, InvalidArmrRuleException> createValidator(
			final ArmrVersion version, Map<String, ArmrObject> visitorSymbolTable) {
		// Branches test spans between adjacent version constants from v1_4 up to v2_3 in ascending
		// order, and the first TRUE wins, so a version that two spans both accept goes to the
		// older validator.
		if(version.isWithinRange(ArmrVersionImpl.v1_4, ArmrVersionImpl.v1_5) == ArmrBoolean.TRUE) {
			return new ArmrHttpValidator1_4(visitorSymbolTable);
		} else if(version.isWithinRange(ArmrVersionImpl.v1_5, ArmrVersionImpl.v1_6) == ArmrBoolean.TRUE) {
			return new ArmrHttpValidator1_5(visitorSymbolTable);
		} else if(version.isWithinRange(ArmrVersionImpl.v1_6, ArmrVersionImpl.v2_0) == ArmrBoolean.TRUE) {
			return new ArmrHttpValidator1_6(visitorSymbolTable);
		} else if(version.isWithinRange(ArmrVersionImpl.v2_0, ArmrVersionImpl.v2_1) == ArmrBoolean.TRUE) {
			return new ArmrHttpValidator2_0(visitorSymbolTable);
		} else if(version.isWithinRange(ArmrVersionImpl.v2_1, ArmrVersionImpl.v2_2) == ArmrBoolean.TRUE) {
			return new ArmrHttpValidator2_1(visitorSymbolTable);
		} else if(version.isWithinRange(ArmrVersionImpl.v2_2, ArmrVersionImpl.v2_3) == ArmrBoolean.TRUE) {
			return new ArmrHttpValidator2_2(visitorSymbolTable);
		} else if(version.greaterOrEqualThan(ArmrVersionImpl.v2_3) == ArmrBoolean.TRUE) {
			return new ArmrHttpValidator2_3(visitorSymbolTable);
		}
		// A version matched by no branch, such as one below v1_4, gets null.
		return null;
	}
	
	
}
