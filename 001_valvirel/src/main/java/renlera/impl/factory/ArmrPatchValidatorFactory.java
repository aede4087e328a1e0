/*
 * Chooses the patch rule validator from the language version; its private constructor and single
 * static method leave the class without instances. greaterOrEqualThan returns an ArmrBoolean that
 * is compared with TRUE using ==, so, for example, v2_4 gets a validator over the given symbol
 * table and v1_6 gets null.
 */
package renlera.impl.factory;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.patch.ArmrPatchRuleBuilder;
import renlera.impl.patch.validators.v2.ArmrPatchValidatorUpTo2_0;

import java.util.Map;

class ArmrPatchValidatorFactory {

	private ArmrPatchValidatorFactory() {}

	/**
	 * 2.0 onward uses the 2.0 validator. Older versions yield null.
	 */
	static Validatable<ArmrPatchRuleBuilder, InvalidArmrRuleException> createValidator(
			final ArmrVersion version, Map<String, ArmrObject> visitorSymbolTable) {
		if(version.greaterOrEqualThan(ArmrVersionImpl.v2_0) == ArmrBoolean.TRUE) {
			return new ArmrPatchValidatorUpTo2_0(visitorSymbolTable);
		}
		return null;
	}

}
