/*
 * Checks the symbol table of one filesystem rule and turns it into an ArmrFileSystemRuleBuilder.
 * The structure validator is first given the operation, data input and action validators, so it
 * can reject any declaration none of them accepts. Then exactly one operation is picked, and the
 * target OS list, rule name and inputs are added. A traversal becomes a NOOP operation with two
 * flags, while read or write gets its paths checked against the target OS list, which is why that
 * list is validated first. The action comes last, from whichever action validator the field holds
 * when validate runs.
 */
package renlera.impl.filesystem.validators.v2;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.impl.constants.ArmrFileSystemConstants;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validation.ArmrActionValidator;
import renlera.impl.core.validation.ArmrActionValidator2_0Plus;
import renlera.impl.core.validation.ArmrDataInputValidator;
import renlera.impl.core.validation.ArmrDeclarationValidator;
import renlera.impl.core.validation.ArmrPathValidator;
import renlera.impl.core.validation.ArmrRuleStructureValidator2_0Plus;
import renlera.impl.core.validation.RuleNameValidator;
import renlera.impl.core.validation.TargetOSValidator;
import renlera.impl.filesystem.ArmrFileSystemRuleBuilder;
import renlera.impl.interpreter.ArmrInterpreterUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A filesystem rule declares exactly one of read("path", ...), write("path", ...) and
 * traversal(relative, absolute), the latter with an optional input(...).
 */
public class ArmrFileSystemValidator2_0 implements Validatable<ArmrFileSystemRuleBuilder, InvalidArmrRuleException> {

    /**
     * Action keys a filesystem rule may use; protected so a subclass can give its replacement
     * action validator the same set.
     */
    protected static final List<ArmrConstant> SUPPORTED_ACTIONS = Arrays.asList(
            ArmrGeneralConstants.PROTECT_KEY, ArmrGeneralConstants.ALLOW_KEY, ArmrGeneralConstants.DETECT_KEY);
    /**
     * The three operation keys, used both as allowed declarations and as the set that the one
     * operation is picked from.
     */
    private static final List<ArmrConstant> OPERATIONS = Arrays.asList(ArmrFileSystemConstants.READ_KEY,
            ArmrFileSystemConstants.WRITE_KEY, ArmrFileSystemConstants.TRAVERSAL_KEY);

    /**
     * Filled by validate and returned, so calling validate twice fills this same builder again.
     */
    protected final ArmrFileSystemRuleBuilder builder = new ArmrFileSystemRuleBuilder();
    private final Map<String, ArmrObject> visitorSymbolTable;
    private final TargetOSValidator targetOSValidator;
    private final ArmrRuleStructureValidator2_0Plus structureValidator;
    private final RuleNameValidator ruleNameValidator;
    private final ArmrPathValidator pathValidator;
    private final ArmrDataInputValidator dataInputValidator;
    /**
     * Not final, so a subclass constructor can swap in a newer action validator.
     */
    protected ArmrActionValidator actionValidator;

    public ArmrFileSystemValidator2_0(Map<String, ArmrObject> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
        // The rule's own entry under the filesystem key; when it is not a list, findArmrNamedValue
        // finds no os value and the OS validator gets null.
        final ArmrObject ruleObject = visitorSymbolTable.get(ArmrFileSystemConstants.FILESYSTEM_KEY.toString());
        this.targetOSValidator = new TargetOSValidator(ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.OS_KEY, ruleObject));
        this.structureValidator = new ArmrRuleStructureValidator2_0Plus(visitorSymbolTable, ArmrRuleType.FILESYSTEM);
        this.ruleNameValidator = new RuleNameValidator(ruleObject);
        this.pathValidator = new ArmrPathValidator(visitorSymbolTable);
        this.dataInputValidator = new ArmrDataInputValidator(visitorSymbolTable);
        // The anonymous subclass only narrows the accepted action keys to SUPPORTED_ACTIONS.
        this.actionValidator = new ArmrActionValidator2_0Plus(visitorSymbolTable, ArmrRuleType.FILESYSTEM) {
            @Override
            public List<ArmrConstant> allowedKeys() {
                return SUPPORTED_ACTIONS;
            }
        };
    }

    @Override
    public ArmrFileSystemRuleBuilder validate() throws InvalidArmrRuleException {
        // The anonymous declaration validator lists the operation keys as allowed, so
        // validateAllowedDeclarations accepts read, write and traversal next to the input and
        // action declarations.
        structureValidator.feedValidators(new ArmrDeclarationValidator() {
            @Override
            public List<ArmrConstant> allowedKeys() {
                return OPERATIONS;
            }
        }, dataInputValidator, actionValidator);
        structureValidator.validateAllowedDeclarations();
        // Picks the single declared operation, with one message for a rule declaring several
        // operations and one for a rule declaring none.
        ArmrConstant operation = ArmrRuleStructureValidator2_0Plus.singleDeclaredKey(visitorSymbolTable, OPERATIONS,
                "filesystem rule takes one of " + OPERATIONS + ", found ", "filesystem rule requires one of " + OPERATIONS);
        // Kept in a local because the read and write paths are validated against it below.
        final ArmrList targetOSList = targetOSValidator.validateTargetOSList();
        builder.addTargetOSList(targetOSList)
                .addRuleName(ruleNameValidator.validateRuleName())
                .addDataInputs(dataInputValidator.validateDataInputs());
        if (ArmrFileSystemConstants.TRAVERSAL_KEY.equals(operation)) {
            // The traversal declaration's arguments; traversal(relative, absolute) gives a
            // two-element list.
            ArmrList kinds = (ArmrList) visitorSymbolTable.get(operation.toString());
            // Every argument is checked before the empty case, so traversal(foo) fails naming foo,
            // while traversal() fails with the requires message.
            for (ArmrObject kind : kinds.getArmrObjects()) {
                if (!ArmrFileSystemConstants.RELATIVE.equals(kind) && !ArmrFileSystemConstants.ABSOLUTE.equals(kind)) {
                    throw new InvalidArmrRuleException("traversal takes relative and/or absolute, found " + kind);
                }
            }
            if (kinds.size() == 0) {
                throw new InvalidArmrRuleException("traversal requires relative and/or absolute");
            }
            // Traversal has no paths; the flags record which kinds were listed, so
            // traversal(absolute) yields relative false and absolute true, and listing a kind
            // twice changes nothing.
            builder.addOperation(ArmrFileSystemOperation.NOOP, ArmrList.EMPTY).addPathTraversal(
                    ArmrBoolean.valueOf(kinds.contains(ArmrFileSystemConstants.RELATIVE)),
                    ArmrBoolean.valueOf(kinds.contains(ArmrFileSystemConstants.ABSOLUTE)));
        } else {
            // Traversal was handled above, so any key other than read is treated as write here.
            builder.addOperation(ArmrFileSystemConstants.READ_KEY.equals(operation) ? ArmrFileSystemOperation.READ
                    : ArmrFileSystemOperation.WRITE, pathValidator.validatePaths(operation, targetOSList));
        }
        // Reads actionValidator at call time, so a subclass that replaced it in its constructor
        // gets its own action checks.
        return builder.addAction(actionValidator.validateArmrAction());
    }
}
