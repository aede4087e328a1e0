/*
 * Returns the sanitization rule validator, built with the visitor's symbol table, for runtime
 * versions at or above v2_3; the class has no private constructor.
 */
package renlera.impl.factory;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.sanitization.ArmrSanitizationRuleBuilder;
import renlera.impl.sanitization.validators.v2.ArmrSanitizationValidator2_3;

import java.util.Map;

public class ArmrSanitizationFactory {

	/**
	 * A null runtimeVersion throws NullPointerException at the version test.
	 */
	public static Validatable<ArmrSanitizationRuleBuilder, InvalidArmrRuleException> createValidator(
			final ArmrVersion runtimeVersion, final Map<String, ArmrObject> visitorSymbolTable) {
		// (only versions 2.3 and later are supported.)
		if(runtimeVersion.greaterOrEqualThan(ArmrVersionImpl.v2_3) == ArmrBoolean.TRUE) {
			return new ArmrSanitizationValidator2_3(visitorSymbolTable);
		}
		// Older versions get null, which ArmrRuleValidatorFactory returns as is.
		return null;
	}
}
