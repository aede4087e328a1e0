/*
 * Builds every sub-validator from the visitor symbol table in the constructor. The rule name and
 * target OS come from the DNS declaration entry, and the lookup comes from its own entry; all
 * entries are looked up by the string form of their constant keys. validate() first hands the
 * lookup and action validators to the structure validator and checks the allowed declarations.
 * Only then does it extract each attribute into the builder.
 */
package renlera.impl.dns.validators.v2;

import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.constants.ArmrDnsConstants;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validation.ArmrActionValidator;
import renlera.impl.core.validation.ArmrRuleStructureValidator2_0Plus;
import renlera.impl.core.validation.RuleNameValidator;
import renlera.impl.core.validation.TargetOSValidator;
import renlera.impl.dns.ArmrDnsRuleBuilder;
import renlera.impl.dns.validation.ArmrDnsActionValidator;
import renlera.impl.dns.validation.DnsLookupValidator;
import renlera.impl.interpreter.ArmrInterpreterUtils;

import java.util.Map;

/**
 * Responsible for validating each ARMR DNS rule object during ARMR interpretation.
 * {@link #validate()} will validate each of the rule attributes and return an {@link ArmrDnsRuleBuilder}
 * suitable for instantiating a corresponding DNS rule object.
 */
public class ArmrDnsValidator2_1 implements Validatable<ArmrDnsRuleBuilder, InvalidArmrRuleException> {

    protected final ArmrDnsRuleBuilder builder;

    private final TargetOSValidator targetOSValidator;
    private final ArmrRuleStructureValidator2_0Plus structureValidator;
    private final RuleNameValidator ruleNameValidator;
    private final DnsLookupValidator lookupValidator;
    /**
     * Protected and non-final, so a subclass can replace it after this constructor runs.
     */
    protected ArmrActionValidator actionValidator;

    public ArmrDnsValidator2_1(Map<String, ArmrObject> visitorSymbolTable) {
        this.builder = new ArmrDnsRuleBuilder();
        // The OS value is a named value inside the DNS declaration's list, not a top-level symbol
        // table entry.
        this.targetOSValidator = new TargetOSValidator(ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.OS_KEY, visitorSymbolTable.get(ArmrDnsConstants.DNS_KEY.toString())));
        this.structureValidator = new ArmrRuleStructureValidator2_0Plus(visitorSymbolTable, ArmrRuleType.DNS);
        this.ruleNameValidator = new RuleNameValidator(visitorSymbolTable.get(ArmrDnsConstants.DNS_KEY.toString()));
        this.lookupValidator = new DnsLookupValidator(visitorSymbolTable.get(ArmrDnsConstants.LOOKUP_KEY.toString()));
        this.actionValidator = new ArmrDnsActionValidator(visitorSymbolTable);
    }

    @Override public ArmrDnsRuleBuilder validate() throws InvalidArmrRuleException {
        // The structure check runs before any attribute is read, so a disallowed declaration is
        // reported ahead of attribute errors.
        structureValidator.feedValidators(lookupValidator, actionValidator);
        structureValidator.validateAllowedDeclarations();
        // The chained calls run left to right and the first exception stops the chain. A bad rule
        // name is therefore reported before lookup, action or OS problems.
        return builder.
                addRuleName(ruleNameValidator.validateRuleName()).
                addLookupTarget(lookupValidator.validateTarget()).
                addAction(actionValidator.validateArmrAction()).
                addTargetOSList(targetOSValidator.validateTargetOSList());
    }
}
