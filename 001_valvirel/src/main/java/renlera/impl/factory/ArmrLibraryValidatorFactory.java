/*
 * Chooses the library rule validator using two lower-bound tests and passes the visitor's symbol
 * table to it; package-private and called from ArmrRuleValidatorFactory.
 */
package renlera.impl.factory;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.library.ArmrLibraryRuleBuilder;
import renlera.impl.library.validators.v2.ArmrLibraryValidator2_0;
import renlera.impl.library.validators.v2.ArmrLibraryValidator2_3;

import java.util.Map;

class ArmrLibraryValidatorFactory {
	
	private ArmrLibraryValidatorFactory() {}
	
	static Validatable<ArmrLibraryRuleBuilder, InvalidArmrRuleException> createValidator(
			final ArmrVersion version, Map<String, ArmrObject> visitorSymbolTable) {
		// The higher bound is tested first: a 2.4 version passes here and gets
		// ArmrLibraryValidator2_3, whereas with the tests swapped it would stop at the v2_0 test.
		if(version.greaterOrEqualThan(ArmrVersionImpl.v2_3) == ArmrBoolean.TRUE) {
			return new ArmrLibraryValidator2_3(visitorSymbolTable);
		} else if(version.greaterOrEqualThan(ArmrVersionImpl.v2_0) == ArmrBoolean.TRUE) {
			return new ArmrLibraryValidator2_0(visitorSymbolTable);
		}
		return null;
	}
	
	
}
