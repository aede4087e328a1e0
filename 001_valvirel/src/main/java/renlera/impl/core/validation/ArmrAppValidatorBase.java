/*
 * Validates a script's app declaration and turns it into an ArmrAppBuilder holding the app name
 * and the required language version. validate() checks that the app constructor got exactly one
 * argument and that it is a non-empty ArmrString. It then finds the version named value among the
 * requires values and parses it from the form "ARMR/<major>.<minor>". Every rejection is an
 * InvalidArmrAppException. Subclasses decide how other app-level declarations are treated through
 * validateOtherAppValues, which the base validate() never calls.
 */
package renlera.impl.core.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.ArmrAppBuilder;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.InvalidArmrAppException;
import renlera.impl.core.Validatable;
import renlera.impl.interpreter.ArmrInterpreterUtils;

import java.util.Map;

public abstract class ArmrAppValidatorBase implements Validatable<ArmrAppBuilder, InvalidArmrAppException> {

    /**
     * Prefix that every version text must start with; its length is also the index where the major
     * number begins.
     */
    private static final ArmrString ARMR_VERSION = new ArmrString("ARMR/");

    protected final ArmrAppBuilder builder;
    private final ArmrList appValues;
    private final ArmrList requiresValues;

    public ArmrAppValidatorBase(ArmrList appValues, ArmrList requiresValues) {
        this.builder = new ArmrAppBuilder();
        this.appValues = appValues;
        this.requiresValues = requiresValues;
    }

    @Override
    public ArmrAppBuilder validate() throws InvalidArmrAppException {
        // The argument count is checked first, so a wrong count is reported before any name or
        // version problem.
        ArmrObject appParameters = validateForSingleArmrAppParameter(appValues);
        return builder
                .addAppName(validateAppName(appParameters))
                .addRequiredLanguageVersion(validateRequiresVersionValue(requiresValues));
    }

    public abstract void validateOtherAppValues(Map<String, ArmrList> otherAppValues);

    private ArmrObject validateForSingleArmrAppParameter(ArmrList appValues) {
        // Both an empty argument list and one with two or more entries fail here.
        if (appValues.size() != 1) {
            throw new InvalidArmrAppException("invalid number of arguments passed to app constructor");
        } else {
            return appValues.getArmrObject(0);
        }
    }

    private ArmrString validateAppName(ArmrObject parameter) throws InvalidArmrAppException {
        if (!(parameter instanceof ArmrString)) {
            throw new InvalidArmrAppException("app constructor argument is expected to be the app name as a string value.");
        } else {
            ArmrString appName = (ArmrString) parameter;
            if (appName.length() == 0)
                throw new InvalidArmrAppException("app name cannot be empty");
            return appName;
        }
    }

    private ArmrVersionImpl validateRequiresVersionValue(ArmrList requiresValues) {
        // A null lookup result fails both instanceof checks below and ends in the else branch.
        ArmrObject version = ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.VERSION_KEY, requiresValues);
        if (version instanceof ArmrString) {
            return parseVersionNumber((ArmrString) version);
        } else if (version instanceof ArmrConstant) {
            // A constant is converted to its string form and then parsed exactly like a string
            // value.
            return parseVersionNumber(((ArmrConstant) version).asArmrString());
        } else {
            throw new InvalidArmrAppException("named value \"version\" is expected to be a string or a constant value.");
        }
    }

    private ArmrVersionImpl parseVersionNumber(ArmrString value) {
        if (!value.startsWith(ARMR_VERSION)) {
            throw new InvalidArmrAppException("version is invalid - must begin with ARMR/");
        } else {
            // Uses the first dot. For "ARMR/2.3", dotIndex is 6, so the major text is substring(5,
            // 6) = "2" and the minor text is "3". For "ARMR/2.3.1", the minor text "3.1" makes
            // parseInt fail. For "ARMR/.3", the empty major text makes it fail.
            int dotIndex = value.indexOf('.');
            if (dotIndex < 0) {
                throw new InvalidArmrAppException("version is invalid - major and minor version must be separated by a dot");
            } else {
                int majorVersion, minorVersion;
                try {
                    majorVersion = Integer.parseInt(value.substring(ARMR_VERSION.length(), dotIndex).toString());
                    minorVersion = Integer.parseInt(value.substring(dotIndex + 1).toString());
                } catch (NumberFormatException e) {
                    throw new InvalidArmrAppException(e.getMessage(), e);
                }
                try {
                    // valueOf signals an unsupported major/minor pair with
                    // IllegalArgumentException. Its message is extended with the supported
                    // versions list.
                    return ArmrVersionImpl.valueOf(majorVersion, minorVersion);
                } catch (IllegalArgumentException iae) {
                    throw new InvalidArmrAppException(iae.getMessage() + ". Supported versions: "
                            + ArmrVersionImpl.AVAILABLE_VERSIONS, iae);
                }
            }
        }
    }
}
