/*
 * Checks the parsed declarations of a sql rule, held in the visitor's symbol table, and fills an
 * ArmrSqlRuleBuilder from them. The constructor reads the sql entry once to set up the OS and
 * rule-name validators, and builds the structure, data input and action validators over the same
 * table. validate first hands this validator and the input and action validators to the structure
 * validator and checks that only allowed declarations appear. It then reads database and injection
 * as single values before adding the name, OS list, inputs and action to the builder. Subclasses
 * change the version by overriding detectionModes or allowedKeys, or by replacing actionValidator.
 */
package renlera.impl.sql.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrRuleType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.constants.ArmrSqlConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validation.ArmrActionValidator;
import renlera.impl.core.validation.ArmrActionValidator2_0Plus;
import renlera.impl.core.validation.ArmrDataInputValidator;
import renlera.impl.core.validation.ArmrDeclarationValidator;
import renlera.impl.core.validation.ArmrRuleStructureValidator2_0Plus;
import renlera.impl.core.validation.RuleNameValidator;
import renlera.impl.core.validation.TargetOSValidator;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.impl.sql.ArmrSqlRuleBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * sql("name") { database(vendor|any) injection(exploits) input(...) detect|protect(...) }
 */
public class ArmrSqlValidator2_0 implements Validatable<ArmrSqlRuleBuilder, InvalidArmrRuleException>, ArmrDeclarationValidator {

    /**
     * These action keys are shared with the subclasses, whose replacement action validators return
     * this same list.
     */
    protected static final List<ArmrConstant> SUPPORTED_ACTIONS =
            Arrays.asList(ArmrGeneralConstants.DETECT_KEY, ArmrGeneralConstants.PROTECT_KEY);

    /**
     * validate adds to this one builder and returns it, so calling validate twice refills the same
     * object.
     */
    protected final ArmrSqlRuleBuilder builder = new ArmrSqlRuleBuilder();
    private final Map<String, ArmrObject> visitorSymbolTable;
    private final TargetOSValidator targetOSValidator;
    private final RuleNameValidator ruleNameValidator;
    private final ArmrRuleStructureValidator2_0Plus structureValidator;
    private final ArmrDataInputValidator dataInputValidator;
    /**
     * Not final, so a subclass constructor can swap in a newer action validator.
     */
    protected ArmrActionValidator actionValidator;

    public ArmrSqlValidator2_0(Map<String, ArmrObject> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
        // This is the sql entry of the symbol table; the OS and rule-name validators read it here,
        // once, during construction.
        final ArmrObject ruleObject = visitorSymbolTable.get(ArmrSqlConstants.SQL_KEY.toString());
        this.targetOSValidator = new TargetOSValidator(ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.OS_KEY, ruleObject));
        this.ruleNameValidator = new RuleNameValidator(ruleObject);
        this.structureValidator = new ArmrRuleStructureValidator2_0Plus(visitorSymbolTable, ArmrRuleType.SQL);
        this.dataInputValidator = new ArmrDataInputValidator(visitorSymbolTable);
        this.actionValidator = new ArmrActionValidator2_0Plus(visitorSymbolTable, ArmrRuleType.SQL) {
            @Override
            public List<ArmrConstant> allowedKeys() {
                return SUPPORTED_ACTIONS;
            }
        };
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return Arrays.asList(ArmrSqlConstants.DATABASE_KEY, ArmrSqlConstants.INJECTION_KEY);
    }

    /**
     * The detection modes this version knows; the first is the default.
     */
    protected List<ArmrConstant> detectionModes() {
        return Collections.singletonList(ArmrSqlConstants.EXPLOITS);
    }

    @Override
    public ArmrSqlRuleBuilder validate() throws InvalidArmrRuleException {
        // Feeding comes before the declaration check, so the check runs with this validator and
        // the input and action validators already in place.
        structureValidator.feedValidators(this, dataInputValidator, actionValidator);
        structureValidator.validateAllowedDeclarations();
        // Passing null allows any vendor name. Only the presence of database is required, and that
        // is enforced just below.
        ArmrConstant database = validateSingleValue(ArmrSqlConstants.DATABASE_KEY, null);
        if (database == null) {
            throw new InvalidArmrRuleException("sql rule requires database(vendor) or database(any)");
        }
        // Example: if injection is not declared, mode is null and the builder gets
        // detectionModes().get(0), which is EXPLOITS in 2.0. A declared value outside
        // detectionModes() throws inside validateSingleValue.
        ArmrConstant mode = validateSingleValue(ArmrSqlConstants.INJECTION_KEY, detectionModes());
        // The chained calls run in order: name, OS list, database, mode, inputs, then action. An
        // exception from an earlier validator stops the later ones.
        return builder.addRuleName(ruleNameValidator.validateRuleName())
                .addTargetOSList(targetOSValidator.validateTargetOSList())
                .addDatabase(database)
                .addDetectionMode(mode == null ? detectionModes().get(0) : mode)
                .addDataInputs(dataInputValidator.validateDataInputs())
                .addAction(actionValidator.validateArmrAction());
    }

    /**
     * The one constant or string of a declaration, as a constant, or null when not declared.
     *
     * @param allowed the values allowed, or null for any
     */
    protected ArmrConstant validateSingleValue(ArmrConstant key, List<ArmrConstant> allowed) {
        // A missing key means the declaration was absent, which is not an error here; the caller
        // decides whether absence is allowed.
        ArmrObject values = visitorSymbolTable.get(key.toString());
        if (values == null) {
            return null;
        }
        // Only a list with exactly one element yields a value. A list of two, such as database(a,
        // b), leaves value null, and the check below then throws.
        ArmrObject value = ((ArmrList) values).size() == 1 ? ((ArmrList) values).getArmrObject(0) : null;
        // A non-empty string becomes a constant with the same text, so a quoted and an unquoted
        // value both pass. An empty string stays an ArmrString and fails the check below.
        if (value instanceof ArmrString && ((ArmrString) value).length() > 0) {
            value = new ArmrConstant(value.toString());
        }
        if (!(value instanceof ArmrConstant) || (allowed != null && !allowed.contains(value))) {
            // The message quotes the whole declared list, so the rule author sees exactly what was
            // found.
            throw new InvalidArmrRuleException(key + " takes one value" + (allowed == null ? "" : " of " + allowed)
                    + ", found " + values);
        }
        return (ArmrConstant) value;
    }
}
