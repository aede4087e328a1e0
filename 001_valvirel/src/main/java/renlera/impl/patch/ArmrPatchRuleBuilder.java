/*
 * Collects a patch rule's function signature, occurrence list and checksum list. createArmrRule
 * wraps the builder in a Patch that takes those three values into its operand array, and appName
 * is not used.
 */
package renlera.impl.patch;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.api.patch.ArmrPatch;
import renlera.impl.core.ArmrRuleBase;
import renlera.impl.core.ArmrRuleBuilderBase;

public class ArmrPatchRuleBuilder extends ArmrRuleBuilderBase<ArmrPatchRuleBuilder> {
    private ArmrString function;
    /**
     * Both lists start empty, so a rule built without occurrences or checksums still carries
     * lists, while function stays null until set.
     */
    private ArmrList occurrences = ArmrList.EMPTY;
    private ArmrList checksums = ArmrList.EMPTY;

    public ArmrPatchRuleBuilder addFunction(ArmrString function) {
        this.function = function;
        return this;
    }

    public ArmrPatchRuleBuilder addOccurrences(ArmrList occurrences) {
        this.occurrences = occurrences;
        return this;
    }

    public ArmrPatchRuleBuilder addChecksums(ArmrList checksums) {
        this.checksums = checksums;
        return this;
    }

    @Override
    public ArmrRule createArmrRule(ArmrString appName) {
        return new Patch(this);
    }

    private static final class Patch extends ArmrRuleBase implements ArmrPatch {
        private final Object[] operands;

        Patch(ArmrPatchRuleBuilder builder) {
            super(ArmrRuleType.PATCH, builder);
            // Taken once at construction, so later builder calls do not reach this rule; the order
            // is function, occurrences, checksums.
            this.operands = new Object[] {builder.function, builder.occurrences, builder.checksums};
        }

        @Override
        protected Object[] operands() {
            return operands;
        }
    }
}
