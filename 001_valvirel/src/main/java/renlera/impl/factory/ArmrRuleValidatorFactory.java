package renlera.impl.factory;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ArmrRuleBuilder;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.interpreter.ArmrSingleAppVisitor;

import java.util.Map;

/**
 * Factory class used for creating {@link ArmrRuleValidator}implementations
 * based on the given user-specified ARMR rule book.
 */
public class ArmrRuleValidatorFactory {
	
	private ArmrRuleValidatorFactory() {}
	
	/**
	 * Creates an {@link ArmrRuleValidator}implementation based on the given 
	 * parameter values.
	 * 
	 * @param version The ARMR runtime version that we intend to create a rule
	 * validator for.
	 * @param visitorSymbolTable Symbol table associated with
	 * the current visitor instance.
	 * @return A {@link ArmrRuleValidator}implementation or null if nothing
	 * can be created based on the specified values.
	 */
	public static Validatable<? extends ArmrRuleBuilder, InvalidArmrRuleException> 
		createRuleValidator(final ArmrVersion version, 
				final Map<String, ArmrObject> visitorSymbolTable) {
		// The per-type factories call methods on version without checking it, so a null version is
		// stopped here and reported as no validator.
		if(version == null) {
			return null;
		}
		final ArmrConstant ruleTypeKey = ArmrSingleAppVisitor.getArmrRuleTypeKey(visitorSymbolTable);
		ArmrRuleType ruleType = null;
		try {
			// An IllegalArgumentException from fromConstant means the rule name is not a known
			// type.
			ruleType = ArmrRuleType.fromConstant(ruleTypeKey);
		} catch(IllegalArgumentException iae) {
			// unknown rule type: no validator can be created.
			return null;
		}
		// A sub-factory also returns null when the version is older than its rule type supports,
		// so a null result does not tell that case apart from an unknown rule.
		switch(ruleType) {
		case FILESYSTEM: 
			return ArmrFileSystemValidatorFactory.createValidator(version, visitorSymbolTable);
		case HTTP:
			return ArmrHttpValidatorFactory.createValidator(version, visitorSymbolTable);
		case LIBRARY:
			return ArmrLibraryValidatorFactory.createValidator(version, visitorSymbolTable);
		case PATCH:
			return ArmrPatchValidatorFactory.createValidator(version, visitorSymbolTable);
		case PROCESS:
			return ArmrProcessValidatorFactory.createValidator(version, visitorSymbolTable);
		case SQL:
			return ArmrSqlValidatorFactory.createValidator(version, visitorSymbolTable);
		case MARSHAL:
			return ArmrMarshalValidatorFactory.createValidator(version, visitorSymbolTable);
		case SOCKET:
			return ArmrSocketValidatorFactory.createValidator(version, visitorSymbolTable);
		case DNS:
			return ArmrDnsValidatorFactory.createValidator(version, visitorSymbolTable);
		case SANITIZATION:
			return ArmrSanitizationFactory.createValidator(version, visitorSymbolTable);
		default:
			// Reached only by an ArmrRuleType value without a case above. Any new rule type needs
			// its own branch here.
			throw new IllegalArgumentException("unknown armr rule type specified: " + ruleType);
		}
	}

}
