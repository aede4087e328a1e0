/*
 * Adds the lookup targets to the common builder fields and builds a private Dns rule that compares
 * them through operands. createArmrRule does not use appName; the rule's app stays null until
 * setApp is called.
 */
package renlera.impl.dns;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.api.dns.ArmrDns;
import renlera.impl.core.ArmrRuleBase;
import renlera.impl.core.ArmrRuleBuilderBase;

public class ArmrDnsRuleBuilder extends ArmrRuleBuilderBase<ArmrDnsRuleBuilder> {
    private ArmrList lookupTarget;

    public ArmrDnsRuleBuilder addLookupTarget(ArmrList lookupTarget) {
        this.lookupTarget = lookupTarget;
        return this;
    }

    @Override
    public ArmrRule createArmrRule(ArmrString appName) {
        return new Dns(this);
    }

    private static final class Dns extends ArmrRuleBase implements ArmrDns {
        private final ArmrList lookupTarget;

        Dns(ArmrDnsRuleBuilder builder) {
            super(ArmrRuleType.DNS, builder);
            this.lookupTarget = builder.lookupTarget;
        }

        @Override
        public ArmrList getLookupTarget() {
            return lookupTarget;
        }

        @Override
        protected Object[] operands() {
            // Part of equals and hashCode through ArmrRuleBase.values, so DNS rules that differ
            // only in their hosts compare unequal.
            return new Object[] {lookupTarget};
        }
    }
}
