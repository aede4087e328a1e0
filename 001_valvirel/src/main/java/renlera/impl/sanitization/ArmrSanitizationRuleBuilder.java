/*
 * Gathers a sanitization rule's URI paths and undetermined setting. createArmrRule wraps them in a
 * Sanitization rule that exposes both and lists them as its operands; appName is not used.
 */
package renlera.impl.sanitization;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.api.sanitization.ArmrSanitization;
import renlera.api.sanitization.ArmrUndetermined;
import renlera.impl.core.ArmrRuleBase;
import renlera.impl.core.ArmrRuleBuilderBase;

public class ArmrSanitizationRuleBuilder extends ArmrRuleBuilderBase<ArmrSanitizationRuleBuilder> {
    /**
     * Both fields stay null until their add methods run; Sanitization copies whatever references
     * are set when it is created.
     */
    private ArmrList uriPaths;
    private ArmrUndetermined undetermined;

    public ArmrSanitizationRuleBuilder addUriPaths(ArmrList uriPaths) {
        this.uriPaths = uriPaths;
        return this;
    }

    public ArmrSanitizationRuleBuilder addUndetermined(ArmrUndetermined undetermined) {
        this.undetermined = undetermined;
        return this;
    }

    @Override
    public ArmrRule createArmrRule(ArmrString appName) {
        return new Sanitization(this);
    }

    /**
     * Its final fields keep the builder's values at construction, so later builder calls leave an
     * existing rule unchanged.
     */
    private static final class Sanitization extends ArmrRuleBase implements ArmrSanitization {
        private final ArmrList uriPaths;
        private final ArmrUndetermined undetermined;

        Sanitization(ArmrSanitizationRuleBuilder builder) {
            super(ArmrRuleType.SANITIZATION, builder);
            this.uriPaths = builder.uriPaths;
            this.undetermined = builder.undetermined;
        }

        @Override
        public ArmrList getUriPaths() {
            return uriPaths;
        }

        @Override
        public ArmrUndetermined getUndetermined() {
            return undetermined;
        }

        @Override
        protected Object[] operands() {
            // The order is fixed as URI paths then undetermined, and a new array is built on each
            // call.
            return new Object[] {uriPaths, undetermined};
        }
    }
}
