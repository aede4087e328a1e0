/*
 * Chooses the DNS rule validator for a runtime version and gives it the visitor's symbol table
 * unchanged; ArmrRuleValidatorFactory delegates DNS rules here.
 */
package renlera.impl.factory;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.dns.ArmrDnsRuleBuilder;
import renlera.impl.dns.validators.v2.ArmrDnsValidator2_1;
import renlera.impl.dns.validators.v2.ArmrDnsValidator2_3;

import java.util.Map;

public class ArmrDnsValidatorFactory {

	public static Validatable<ArmrDnsRuleBuilder, InvalidArmrRuleException> createValidator(
			final ArmrVersion version, 
			Map<String, ArmrObject> visitorSymbolTable) {
		// Tests run in order and the first TRUE wins; only the identical ArmrBoolean.TRUE counts,
		// and any other value falls through.
		if(version.isWithinRange(ArmrVersionImpl.v2_1, ArmrVersionImpl.v2_3) == ArmrBoolean.TRUE) {
			return new ArmrDnsValidator2_1(visitorSymbolTable);
		} else if(version.greaterOrEqualThan(ArmrVersionImpl.v2_3) == ArmrBoolean.TRUE) {
			return new ArmrDnsValidator2_3(visitorSymbolTable);
		}
		// A version matching neither test yields null.
		return null;
	}

}
