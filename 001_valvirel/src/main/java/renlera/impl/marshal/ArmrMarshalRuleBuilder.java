/*
 * Builds marshal rules, whose only rule-specific part is the deserialize types list:
 * addDeserializeTypes stores it, and createArmrRule copies it into an immutable Marshal.
 */
package renlera.impl.marshal;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.api.marshal.ArmrMarshal;
import renlera.impl.core.ArmrRuleBase;
import renlera.impl.core.ArmrRuleBuilderBase;

public class ArmrMarshalRuleBuilder extends ArmrRuleBuilderBase<ArmrMarshalRuleBuilder> {
    /**
     * Stays null when addDeserializeTypes is never called, and the built rule then reports null.
     */
    private ArmrList deserializeTypes;

    public ArmrMarshalRuleBuilder addDeserializeTypes(ArmrList deserializeTypes) {
        this.deserializeTypes = deserializeTypes;
        return this;
    }

    @Override
    public ArmrRule createArmrRule(ArmrString appName) {
        return new Marshal(this);
    }

    /**
     * Snapshot taken at construction, so later builder changes do not reach it; the type list is
     * its only operand, and the builder also goes to ArmrRuleBase with the MARSHAL type.
     */
    private static final class Marshal extends ArmrRuleBase implements ArmrMarshal {
        private final ArmrList deserializeTypes;

        Marshal(ArmrMarshalRuleBuilder builder) {
            super(ArmrRuleType.MARSHAL, builder);
            this.deserializeTypes = builder.deserializeTypes;
        }

        @Override
        public ArmrList getDeserializeTypes() {
            return deserializeTypes;
        }

        @Override
        protected Object[] operands() {
            return new Object[] {deserializeTypes};
        }
    }
}
