/*
 * Checks the lookup value it is given and returns that value unchanged when it is a non-empty list
 * of non-empty strings. Unlike input or os, a missing lookup is an error. allowedKeys lets the
 * structure check accept lookup.
 */
package renlera.impl.dns.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.impl.constants.ArmrDnsConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validation.ArmrDeclarationValidator;

import java.util.Collections;
import java.util.List;

/**
 * lookup("host", ...): one or more non-empty host names.
 */
public class DnsLookupValidator implements ArmrDeclarationValidator {
    private final ArmrObject lookup;

    public DnsLookupValidator(ArmrObject lookup) {
        this.lookup = lookup;
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return Collections.singletonList(ArmrDnsConstants.LOOKUP_KEY);
    }

    public ArmrList validateTarget() throws InvalidArmrRuleException {
        // Null fails instanceof, so a missing lookup gets the same message as an empty one.
        if (!(lookup instanceof ArmrList) || ((ArmrList) lookup).size() == 0) {
            throw new InvalidArmrRuleException("dns rule requires lookup(\"host\", ...)");
        }
        for (ArmrObject host : ((ArmrList) lookup).getArmrObjects()) {
            if (!(host instanceof ArmrString) || ((ArmrString) host).length() == 0) {
                throw new InvalidArmrRuleException("lookup takes non-empty host name strings, found " + host);
            }
        }
        return (ArmrList) lookup;
    }
}
