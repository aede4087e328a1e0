/*
 * Takes the argument list of the rule declaration and returns its first element when that element
 * is a non-empty string. Anything else throws the same message: null, an empty list, or a
 * non-string or empty first argument.
 */
package renlera.impl.core.validation;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.impl.core.InvalidArmrRuleException;

/**
 * The rule name is the first argument of the rule declaration, a non-empty string.
 */
public class RuleNameValidator {
    private final ArmrObject ruleDeclaration;

    public RuleNameValidator(ArmrObject ruleDeclaration) {
        this.ruleDeclaration = ruleDeclaration;
    }

    public ArmrString validateRuleName() throws InvalidArmrRuleException {
        if (ruleDeclaration instanceof ArmrList && ((ArmrList) ruleDeclaration).size() > 0) {
            // Only the first argument is read; any further arguments are ignored here.
            ArmrObject name = ((ArmrList) ruleDeclaration).getArmrObject(0);
            if (name instanceof ArmrString && ((ArmrString) name).length() > 0) {
                return (ArmrString) name;
            }
        }
        throw new InvalidArmrRuleException("rule name is expected as the first argument of a rule, a non-empty string "
                + "(rule type keys are lower case)");
    }
}
