/*
 * Validates a patch rule with a function target and a code block, filling an ArmrPatchRuleBuilder
 * with target OS list, rule name, function signature and code. The class is its own declaration
 * validator: it feeds itself to the structure validator, so only the function, code and
 * source-code declarations pass validateAllowedDeclarations. That structure check runs before any
 * value is read. Occurrences and checksums are not validated here, so the builder keeps its empty
 * defaults for them.
 */
package renlera.impl.patch.validators.v1;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrRuleType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.constants.ArmrPatchConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validation.ArmrCodeValidator;
import renlera.impl.core.validation.ArmrDeclarationValidator;
import renlera.impl.core.validation.ArmrRuleStructureValidator2_0Plus;
import renlera.impl.core.validation.RuleNameValidator;
import renlera.impl.core.validation.TargetOSValidator;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.impl.patch.ArmrPatchRuleBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * patch("name") { function("signature") code(language: java) {{ ... }} }
 */
public class ArmrPatchValidator1_1 implements Validatable<ArmrPatchRuleBuilder, InvalidArmrRuleException>, ArmrDeclarationValidator {

    protected final ArmrPatchRuleBuilder builder = new ArmrPatchRuleBuilder();
    /**
     * The key of the patch target declaration.
     */
    protected final ArmrConstant patchTargetKey = ArmrPatchConstants.FUNCTION_KEY;
    /**
     * Not final, so a subclass constructor can swap in a newer code validator.
     */
    protected ArmrCodeValidator codeValidator;

    private final Map<String, ArmrObject> visitorSymbolTable;
    private final TargetOSValidator targetOSValidator;
    private final RuleNameValidator ruleNameValidator;
    private final ArmrRuleStructureValidator2_0Plus structureValidator;

    public ArmrPatchValidator1_1(Map<String, ArmrObject> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
        final ArmrObject ruleObject = visitorSymbolTable.get(ArmrPatchConstants.PATCH_KEY.toString());
        this.targetOSValidator = new TargetOSValidator(ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.OS_KEY, ruleObject));
        this.ruleNameValidator = new RuleNameValidator(ruleObject);
        this.structureValidator = new ArmrRuleStructureValidator2_0Plus(visitorSymbolTable, ArmrRuleType.PATCH);
        // Receives both the code and the source-code entries; either is null when that declaration
        // is absent from the map.
        this.codeValidator = new ArmrCodeValidator(visitorSymbolTable.get(ArmrGeneralConstants.CODE_KEY.toString()),
                visitorSymbolTable.get(ArmrGeneralConstants.SOURCE_CODE_KEY.toString()));
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return Arrays.asList(patchTargetKey, ArmrGeneralConstants.CODE_KEY, ArmrGeneralConstants.SOURCE_CODE_KEY);
    }

    @Override
    public ArmrPatchRuleBuilder validate() throws InvalidArmrRuleException {
        structureValidator.feedValidators(this);
        structureValidator.validateAllowedDeclarations();
        // The chain runs left to right, so errors surface in the order OS list, rule name,
        // function, code.
        return builder.addTargetOSList(targetOSValidator.validateTargetOSList())
                .addRuleName(ruleNameValidator.validateRuleName())
                .addFunction(validateFunction())
                .addCode(codeValidator.validateCode());
    }

    /**
     * Reads the function declaration as a list whose first item is the signature; later items are
     * not inspected here. function("void run()") yields "void run()", while a missing declaration,
     * an empty list, a non-string first item or function("") all throw.
     */
    private ArmrString validateFunction() {
        ArmrObject function = visitorSymbolTable.get(patchTargetKey.toString());
        if (function instanceof ArmrList && ((ArmrList) function).size() > 0
                && ((ArmrList) function).getArmrObject(0) instanceof ArmrString
                && ((ArmrString) ((ArmrList) function).getArmrObject(0)).length() > 0) {
            return (ArmrString) ((ArmrList) function).getArmrObject(0);
        }
        throw new InvalidArmrRuleException("patch rule requires " + patchTargetKey + "(\"signature\", ...)");
    }
}
