/*
 * Validates a rule's action in one pass. singleDeclaredKey first picks the single action key
 * present in the symbol table. Each named value under that key is then checked against the
 * parameters the version subclass allows and folded into local defaults. Subclasses choose the
 * keys per rule type and the parameters per language version, and may allow one attribute. The
 * result is an ArmrActionImpl, or an ArmrActionWithAttributeImpl when an attribute was given.
 */
package renlera.impl.core.validation;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrSeverity;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.ArmrActionImpl;
import renlera.impl.core.ArmrActionWithAttributeImpl;
import renlera.impl.core.InvalidArmrRuleException;

import java.util.List;
import java.util.Map;

/**
 * Checks the action of a rule: exactly one of the action keys the type allows, taking only named
 * values. Message defaults to "", severity to UNKNOWN and log to true.
 */
public abstract class ArmrActionValidator implements ArmrDeclarationValidator {
    /**
     * Keyed by declaration name as a string; the action key's entry is read as an ArmrList of
     * parameters.
     */
    private final Map<String, ArmrObject> visitorSymbolTable;
    private final ArmrRuleType ruleType;

    protected ArmrActionValidator(Map<String, ArmrObject> visitorSymbolTable, ArmrRuleType ruleType) {
        this.visitorSymbolTable = visitorSymbolTable;
        this.ruleType = ruleType;
    }

    /**
     * The action keys the rule type allows.
     */
    @Override
    public abstract List<ArmrConstant> allowedKeys();

    /**
     * The named values an action takes at this language version.
     */
    protected abstract List<ArmrConstant> allowedParameters();

    /**
     * Whether an action may carry an attribute (see ArmrActionAttribute).
     */
    protected boolean acceptsAttributes() {
        return false;
    }

    public ArmrAction validateArmrAction() throws InvalidArmrRuleException {
        // Throws unless exactly one of the allowed keys appears in the table; the returned key is
        // then both the lookup key and the action type.
        ArmrConstant key = ArmrRuleStructureValidator2_0Plus.singleDeclaredKey(visitorSymbolTable, allowedKeys(),
                ruleType + " rule must declare exactly one action, found ",
                ruleType + " rule must declare one action of " + allowedKeys());
        ArmrString message = new ArmrString("");
        ArmrSeverity severity = ArmrSeverity.UNKNOWN;
        ArmrBoolean log = ArmrBoolean.TRUE;
        // Stays null when not given; when given, its value is stored as written, without a type
        // check.
        ArmrObject stacktrace = null;
        ArmrActionAttribute attribute = null;
        ArmrObject target = null;
        // Parameters are applied in order, so a repeated one overwrites the earlier value. For
        // example, message: "a" followed by message: "b" leaves "b".
        for (ArmrObject parameter : ((ArmrList) visitorSymbolTable.get(key.toString())).getArmrObjects()) {
            if (!(parameter instanceof ArmrNamedValue)) {
                throw new InvalidArmrRuleException("action \"" + key + "\" takes only named values, found " + parameter);
            }
            ArmrConstant name = ((ArmrNamedValue) parameter).getName();
            ArmrObject value = ((ArmrNamedValue) parameter).getValue();
            // Null means the name is not an attribute; a non-null result only counts when
            // acceptsAttributes is true.
            ArmrActionAttribute namedAttribute = ArmrActionAttribute.fromConstant(name);
            // A name passes if it is an allowed parameter, or an attribute the subclass accepts.
            // With acceptsAttributes false, an attribute name is rejected like any unknown name.
            // Only names that are neither message, severity, log nor stacktrace reach the two
            // attribute branches below.
            if (!allowedParameters().contains(name) && !(namedAttribute != null && acceptsAttributes())) {
                throw new InvalidArmrRuleException("action \"" + key + "\" does not take \"" + name + "\"");
            } else if (ArmrGeneralConstants.MESSAGE_KEY.equals(name)) {
                message = (ArmrString) expect(name, value, ArmrString.class);
            } else if (ArmrGeneralConstants.SEVERITY_KEY.equals(name)) {
                severity = toSeverity(value);
            } else if (ArmrGeneralConstants.LOG_KEY.equals(name)) {
                log = (ArmrBoolean) expect(name, value, ArmrBoolean.class);
            } else if (ArmrGeneralConstants.STACKTRACE_KEY.equals(name)) {
                stacktrace = value;
            } else if (attribute != null) {
                throw new InvalidArmrRuleException("action \"" + key + "\" takes one attribute, found \""
                        + attribute.getName() + "\" and \"" + name + "\"");
            } else {
                attribute = namedAttribute;
                target = value;
            }
        }
        ArmrActionType type = ArmrActionType.fromConstant(key);
        // For example, message: "x", severity: 5 with no attribute yields an ArmrActionImpl
        // carrying "x", the severity for level 5, the default log and a null stacktrace.
        return attribute == null ? new ArmrActionImpl(type, message, severity, log, stacktrace)
                : new ArmrActionWithAttributeImpl(type, message, severity, log, stacktrace, attribute, target);
    }

    private static ArmrObject expect(ArmrConstant name, ArmrObject value, Class<?> type) {
        // isInstance is false for null too, so a null value fails the same way as a value of the
        // wrong type.
        if (!type.isInstance(value)) {
            throw new InvalidArmrRuleException("\"" + name + "\" has an invalid value: " + value);
        }
        return value;
    }

    /**
     * 0 to 10, or a severity name in any case.
     */
    private static ArmrSeverity toSeverity(ArmrObject value) {
        // Stays null for any value that is neither an integer nor a constant, such as a string,
        // and is rejected below.
        ArmrSeverity severity = null;
        if (value instanceof ArmrInteger) {
            // If fromLevel maps a level to null, the null check below rejects it like any other
            // bad value.
            severity = ArmrSeverity.fromLevel(((ArmrInteger) value).intValue());
        } else if (value instanceof ArmrConstant) {
            for (ArmrSeverity s : ArmrSeverity.values()) {
                // Matches enum names ignoring case, so the constant unknown selects UNKNOWN.
                if (s.name().equalsIgnoreCase(value.toString())) severity = s;
            }
        }
        if (severity == null) {
            throw new InvalidArmrRuleException("\"severity\" has an invalid value: " + value);
        }
        return severity;
    }
}
