/*
 * Validates the symbol table of one http rule and fills an ArmrHttpRuleBuilder. The class is its
 * own declaration validator: allowedKeys supplies the feature keys, so the structure validator can
 * reject anything that is not a feature, request, input or action declaration. validate then picks
 * the one declared feature and runs extra argument checks for csrf and validate(...). After that
 * it adds the name, OS list, URI paths, feature, inputs and action in that order. Any failing
 * check throws InvalidArmrRuleException.
 */
package renlera.impl.http.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrRuleType;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.http.ArmrHttpValidationType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.constants.ArmrHttpConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validation.ArmrActionValidator;
import renlera.impl.core.validation.ArmrActionValidator2_0Plus;
import renlera.impl.core.validation.ArmrDataInputValidator;
import renlera.impl.core.validation.ArmrDeclarationValidator;
import renlera.impl.core.validation.ArmrRequestValidator;
import renlera.impl.core.validation.ArmrRuleStructureValidator2_0Plus;
import renlera.impl.core.validation.RuleNameValidator;
import renlera.impl.core.validation.TargetOSValidator;
import renlera.impl.http.ArmrHttpRuleBuilder;
import renlera.impl.interpreter.ArmrInterpreterUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * http("name") { request("/uri", ...) feature(...) input(...) action(...) } with exactly one
 * feature: validate(parameters|cookies|headers|method, names: [...], check: value, ...),
 * xss(...), csrf(synchronized-tokens|same-origin, hosts: [...]), redirect(...), headers(...) or
 * authenticate(...).
 */
public class ArmrHttpValidator2_0 implements Validatable<ArmrHttpRuleBuilder, InvalidArmrRuleException>, ArmrDeclarationValidator {

    /**
     * Action keys accepted by the default action validator, and reused by subclasses that replace
     * it.
     */
    protected static final List<ArmrConstant> SUPPORTED_ACTIONS = Arrays.asList(
            ArmrGeneralConstants.PROTECT_KEY, ArmrGeneralConstants.ALLOW_KEY, ArmrGeneralConstants.DETECT_KEY);

    /**
     * Filled by validate and returned; the csrf and input validation helpers add to it before the
     * main chain does.
     */
    protected final ArmrHttpRuleBuilder builder = new ArmrHttpRuleBuilder();
    private final Map<String, ArmrObject> visitorSymbolTable;
    private final TargetOSValidator targetOSValidator;
    private final RuleNameValidator ruleNameValidator;
    private final ArmrRuleStructureValidator2_0Plus structureValidator;
    private final ArmrRequestValidator requestValidator;
    private final ArmrDataInputValidator dataInputValidator;
    /**
     * Not final, so a subclass constructor can swap in a newer action validator.
     */
    protected ArmrActionValidator actionValidator;

    public ArmrHttpValidator2_0(Map<String, ArmrObject> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
        // The rule's own entry under the http key; the OS validator gets its os named value, or
        // null when the entry is not a list.
        final ArmrObject ruleObject = visitorSymbolTable.get(ArmrHttpConstants.HTTP_KEY.toString());
        this.targetOSValidator = new TargetOSValidator(ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.OS_KEY, ruleObject));
        this.ruleNameValidator = new RuleNameValidator(ruleObject);
        this.structureValidator = new ArmrRuleStructureValidator2_0Plus(visitorSymbolTable, ArmrRuleType.HTTP);
        this.requestValidator = new ArmrRequestValidator(visitorSymbolTable, new ArmrString(""));
        this.dataInputValidator = new ArmrDataInputValidator(visitorSymbolTable);
        // The anonymous subclass only narrows the accepted action keys to SUPPORTED_ACTIONS.
        this.actionValidator = new ArmrActionValidator2_0Plus(visitorSymbolTable, ArmrRuleType.HTTP) {
            @Override
            public List<ArmrConstant> allowedKeys() {
                return SUPPORTED_ACTIONS;
            }
        };
    }

    /**
     * The feature keys.
     */
    @Override
    public List<ArmrConstant> allowedKeys() {
        // Builds a fresh list on every call, one key per feature pattern plus authenticate, which
        // has no pattern.
        List<ArmrConstant> keys = new ArrayList<>();
        for (ArmrHttpFeaturePattern feature : ArmrHttpFeaturePattern.values()) {
            keys.add(feature.getKey());
        }
        keys.add(ArmrHttpConstants.AUTHENTICATE_KEY);
        return keys;
    }

    @Override
    public ArmrHttpRuleBuilder validate() throws InvalidArmrRuleException {
        structureValidator.feedValidators(this, requestValidator, dataInputValidator, actionValidator);
        structureValidator.validateAllowedDeclarations();
        // allowedKeys is called again for the lookup and for the message; the result is the single
        // declared feature, with one message for several features and one for none.
        ArmrConstant key = ArmrRuleStructureValidator2_0Plus.singleDeclaredKey(visitorSymbolTable, allowedKeys(),
                "http rule takes one feature, found ", "http rule requires one of " + allowedKeys());
        // The feature's arguments; csrf(same-origin, hosts: [...]) gives the constant followed by
        // the named hosts value.
        ArmrList parameters = (ArmrList) visitorSymbolTable.get(key.toString());
        ArmrHttpFeaturePattern feature = null;
        // Maps the key back to its pattern; authenticate matches none, so feature stays null,
        // which the built rule reports through isAuthenticate.
        for (ArmrHttpFeaturePattern f : ArmrHttpFeaturePattern.values()) {
            if (f.getKey().equals(key)) feature = f;
        }
        // Only csrf and validate get argument checks here; the other features pass their arguments
        // through unchanged.
        if (feature == ArmrHttpFeaturePattern.CSRF) {
            validateCsrf(parameters);
        } else if (feature == ArmrHttpFeaturePattern.INPUT_VALIDATION) {
            validateInputValidation(parameters);
        }
        // Each validator call here may throw, so errors surface in this order: name, OS list, URI
        // paths, inputs, then action.
        return builder.addRuleName(ruleNameValidator.validateRuleName())
                .addTargetOSList(targetOSValidator.validateTargetOSList())
                .addUriPaths(requestValidator.validateUriPaths())
                .addFeature(feature, parameters)
                .addDataInputs(dataInputValidator.validateDataInputs())
                .addAction(actionValidator.validateArmrAction());
    }

    private void validateCsrf(ArmrList parameters) {
        // An empty csrf() gives null here, which matches neither algorithm and so fails with found
        // null.
        ArmrObject algorithm = parameters.size() > 0 ? parameters.getArmrObject(0) : null;
        // The algorithm must come first; csrf(hosts: [...], same-origin) fails even though
        // same-origin is present.
        if (!ArmrHttpConstants.SYNCHRONIZED_TOKENS.equals(algorithm) && !ArmrHttpConstants.SAME_ORIGIN.equals(algorithm)) {
            throw new InvalidArmrRuleException("csrf takes synchronized-tokens or same-origin first, found " + algorithm);
        }
        // Hosts is optional: without a hosts named value, strings returns the empty list.
        ArmrObject hosts = ArmrInterpreterUtils.findArmrNamedValue(ArmrHttpConstants.HOSTS_KEY, parameters);
        builder.addCsrfConfiguration((ArmrConstant) algorithm, strings(ArmrHttpConstants.HOSTS_KEY, hosts));
    }

    private void validateInputValidation(ArmrList parameters) {
        ArmrHttpValidationType type = null;
        for (ArmrHttpValidationType t : ArmrHttpValidationType.values()) {
            // The first argument must equal a validation type's name; with no arguments no type
            // matches and the rule is rejected.
            if (parameters.size() > 0 && t.getName().equals(parameters.getArmrObject(0))) type = t;
        }
        if (type == null) {
            throw new InvalidArmrRuleException("validate takes one of parameters, cookies, headers, method first");
        }
        List<ArmrObject> validations = new ArrayList<>();
        // Every argument after the type must be named. Names is kept apart because it is read
        // separately below, and all other named values become the checks, so validate(headers,
        // names: ["a"], check: x) yields the checks [check: x].
        for (int i = 1; i < parameters.size(); i++) {
            ArmrObject o = parameters.getArmrObject(i);
            if (!(o instanceof ArmrNamedValue)) {
                throw new InvalidArmrRuleException("validate takes named values after its type, found " + o);
            } else if (!ArmrHttpConstants.NAMES_KEY.equals(((ArmrNamedValue) o).getName())) {
                validations.add(o);
            }
        }
        // If names is absent the target names are empty, which is not an error.
        ArmrObject names = ArmrInterpreterUtils.findArmrNamedValue(ArmrHttpConstants.NAMES_KEY, parameters);
        builder.addInputValidation(type, strings(ArmrHttpConstants.NAMES_KEY, names),
                new ArmrList(validations.toArray(new ArmrObject[0])));
    }

    /**
     * Returns values unchanged when it is a list holding only strings, and an empty list passes
     * too. Null becomes ArmrList.EMPTY, and anything else, such as a single string or ["a", 1], is
     * rejected naming the key.
     */
    private static ArmrList strings(ArmrConstant key, ArmrObject values) {
        if (values == null) {
            return ArmrList.EMPTY;
        }
        if (values instanceof ArmrList) {
            boolean allStrings = true;
            for (ArmrObject o : ((ArmrList) values).getArmrObjects()) {
                allStrings &= o instanceof ArmrString;
            }
            if (allStrings) {
                return (ArmrList) values;
            }
        }
        throw new InvalidArmrRuleException("\"" + key + "\" must be a list of strings, found " + values);
    }
}
