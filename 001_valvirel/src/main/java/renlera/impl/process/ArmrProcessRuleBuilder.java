/*
 * Holds a process rule's list of processes and, through createArmrRule, wraps it in a Process rule
 * that exposes the list and uses it as its sole operand; appName is not used.
 */
package renlera.impl.process;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.api.process.ArmrProcess;
import renlera.impl.core.ArmrRuleBase;
import renlera.impl.core.ArmrRuleBuilderBase;

public class ArmrProcessRuleBuilder extends ArmrRuleBuilderBase<ArmrProcessRuleBuilder> {
    /**
     * Null until addProcessList is called; Process copies whichever reference is set when it is
     * created.
     */
    private ArmrList processList;

    public ArmrProcessRuleBuilder addProcessList(ArmrList processList) {
        this.processList = processList;
        return this;
    }

    @Override
    public ArmrRule createArmrRule(ArmrString appName) {
        return new Process(this);
    }

    private static final class Process extends ArmrRuleBase implements ArmrProcess {
        private final ArmrList processList;

        Process(ArmrProcessRuleBuilder builder) {
            super(ArmrRuleType.PROCESS, builder);
            this.processList = builder.processList;
        }

        @Override
        public ArmrList getProcessList() {
            return processList;
        }

        @Override
        protected Object[] operands() {
            // A new one-element array on every call, so replacing its element does not change the
            // rule.
            return new Object[] {processList};
        }
    }
}
