package renlera.impl.factory;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.ArmrAppBuilder;
import renlera.impl.core.InvalidArmrAppException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validation.ArmrAppValidator2_3;
import renlera.impl.core.validation.ArmrAppValidatorUpTo2_3;
import renlera.impl.interpreter.ArmrInterpreterUtils;

import java.util.Map;

/**
 * Factory class for {@link ArmrAppValidator}implementations.
 * 
 */
public class ArmrAppValidatorFactory {
	
	// preventing instantiation.
	private ArmrAppValidatorFactory() {}
	
	/**
	 * Creates a {@link ArmrAppValidator}implementation which is based on the 
	 * required ARMR runtime version specified in the given arguments.
	 * 
	 * @param appValues User defined values in the @app block.
	 * @param requiresValues User defined values in the @requires block.
	 * @param appBlockNames Block names defined in the @app block.
	 * @return {@link ArmrAppValidator}implementation.
	 * @throws InvalidArmrAppException If no implementation exists for the specified
	 * ARMR runtime version or if nothing is specified in the @requires block.
	 */
	public static Validatable<ArmrAppBuilder, InvalidArmrAppException> createAppValidator(
			ArmrList appValues, ArmrList requiresValues, 
			Map<String, ArmrList> appBlockNames) throws InvalidArmrAppException {
		// A null version covers every failure below: no version statement, a value that is neither
		// a string nor a constant, no '/', or text that does not parse. All of them end at the
		// exception below.
		Double requiredVersion = findAppRequiredVersion(requiresValues);
		if(requiredVersion != null) {
			// TODO: need to work on a versioning scheme that can handle any
			// versions and patches. for now, keep it simple.
			if((requiredVersion >= 1.0) && (requiredVersion < 2.3)) {
				// This is a plain double comparison, from 1.0 up to but not including 2.3. For
				// example, '+LT:1/2.25' parses to 2.25 and lands here, and '2.10' parses to 2.1
				// and lands here too.
				return new ArmrAppValidatorUpTo2_3(appValues, requiresValues, 
						appBlockNames);
			} else if(requiredVersion >= 2.3) {
				return new ArmrAppValidator2_3(appValues, requiresValues, 
						appBlockNames);
			}
		}
		// Also reached for parsed values below 1.0 and for NaN, which fails both comparisons.
		throw new InvalidArmrAppException("required ARMR language version not recognized");
	}
	
	/**
	 * Looks in the @requires block of the ARMR application program to find
	 * the "version" statement.
	 * 
	 * @param requiresValues User defined values in the @requires block.
	 * @return the version as a double, or null if "version" is not found or invalid.
	 */
	private static Double findAppRequiredVersion(ArmrList requiresValues) {
		// looking for the version statement in the @requires block.
		ArmrObject versionStatementValuesObject = ArmrInterpreterUtils.findArmrNamedValue(
				ArmrGeneralConstants.VERSION_KEY, requiresValues);
		if(versionStatementValuesObject == null) {
			return null;
		}
		// should be an Armr string or an Armr constant.
		ArmrString versionStatementValues = null;
		// A constant is converted with asArmrString so that both forms go through the same
		// parsing.
		if(versionStatementValuesObject instanceof ArmrString) {
			versionStatementValues = (ArmrString) versionStatementValuesObject;
		} else if(versionStatementValuesObject instanceof ArmrConstant) {
			versionStatementValues = ((ArmrConstant) versionStatementValuesObject).asArmrString();
		} else {
			// TODO: better error handling?
			return null;
		}
		return findVersionNumber(versionStatementValues);
	}

	/**
	 * Parses the version number following the '/' char.
	 * 
	 * @param versionValues The version statement value.
	 * @return the version as a double, or null if it cannot be parsed.
	 */
	private static Double findVersionNumber(ArmrString versionValues) {
		// Only the first '/' counts. Any later '/' stays in the text to parse and makes the parse
		// fail.
		final int indexStartVersion = versionValues.toString().indexOf('/');
		if(indexStartVersion == -1) {
			// TODO: maybe throw an exception instead in here (just
			// to keep the flow in this method)?
			return null;
		}
		try {
			// the part of the armr string containing the version number which follows
			// the '/' char: +LT:1/1.234 minus'+LT:1/' becomes '1.234'
			// TODO: ideally should use a regex to double-check for the integrity of the
			// given version first.
			ArmrString substringPartToParse = versionValues.substring(indexStartVersion + 1);
			// Any Throwable from substring or from parsing becomes null instead of propagating.
			return Double.parseDouble(substringPartToParse.toString());
		} catch (Throwable t) {
			// TODO: being lazy for now: don't want to throw an exception here (maybe).
			return null;
		}
	}
	
	

}
