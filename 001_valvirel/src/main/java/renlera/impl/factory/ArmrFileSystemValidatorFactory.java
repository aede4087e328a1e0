/*
 * Chooses the file-system rule validator for a runtime version; the class and method are
 * package-private, so only code in renlera.impl.factory, such as ArmrRuleValidatorFactory, can
 * call it.
 */
package renlera.impl.factory;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.filesystem.ArmrFileSystemRuleBuilder;
import renlera.impl.filesystem.validators.v2.ArmrFileSystemValidator2_0;
import renlera.impl.filesystem.validators.v2.ArmrFileSystemValidator2_3;

import java.util.Map;

class ArmrFileSystemValidatorFactory {
	
	private ArmrFileSystemValidatorFactory() {}
	
	static Validatable<ArmrFileSystemRuleBuilder, InvalidArmrRuleException> createValidator(
			final ArmrVersion version, Map<String, ArmrObject> visitorSymbolTable) {
		// A null version throws NullPointerException at this call; the dispatcher returns null
		// before delegating when version is null.
		if(version.isWithinRange(ArmrVersionImpl.v2_0, ArmrVersionImpl.v2_3) == ArmrBoolean.TRUE) {
			return new ArmrFileSystemValidator2_0(visitorSymbolTable);
		} else if(version.greaterOrEqualThan(ArmrVersionImpl.v2_3) == ArmrBoolean.TRUE) {
			return new ArmrFileSystemValidator2_3(visitorSymbolTable);
		}
		// A version passing neither test gets null.
		return null;
	}

}
