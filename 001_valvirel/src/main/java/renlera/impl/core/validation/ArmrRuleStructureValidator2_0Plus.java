/*
 * Collects the keys from the validators passed to feedValidators, then rejects any other key in
 * the symbol table. feedValidators must run before validateAllowedDeclarations: while the list is
 * empty, every key after the first fails. The class also provides singleDeclaredKey, the shared
 * check that exactly one of a set of alternative keys is declared.
 */
package renlera.impl.core.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.InvalidArmrRuleException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Checks that a rule declares only the keys its validators accept. The first key, which names the
 * rule type, is not checked.
 */
public class ArmrRuleStructureValidator2_0Plus {
    private final Map<String, ArmrObject> visitorSymbolTable;
    private final ArmrRuleType ruleType;
    /**
     * Duplicates from different validators are harmless, since the list is only searched with
     * contains.
     */
    private final List<ArmrConstant> allowedKeys = new ArrayList<>();

    public ArmrRuleStructureValidator2_0Plus(Map<String, ArmrObject> visitorSymbolTable, ArmrRuleType ruleType) {
        this.visitorSymbolTable = visitorSymbolTable;
        this.ruleType = ruleType;
    }

    public void feedValidators(ArmrDeclarationValidator... validators) {
        for (ArmrDeclarationValidator validator : validators) {
            allowedKeys.addAll(validator.allowedKeys());
        }
    }

    public void validateAllowedDeclarations() throws InvalidArmrRuleException {
        Iterator<String> keys = visitorSymbolTable.keySet().iterator();
        // Relies on the map's iteration order putting the rule-type key first; an empty table
        // makes next() throw NoSuchElementException.
        keys.next();
        while (keys.hasNext()) {
            String key = keys.next();
            // For example, a rule fed only DnsLookupValidator and an action validator accepts
            // lookup but rejects a foo declaration as unknown.
            if (!allowedKeys.contains(new ArmrConstant(key))) {
                throw new InvalidArmrRuleException("unknown declaration \"" + key + "\" in " + ruleType + " rule");
            }
        }
    }

    /**
     * The one key of keys that the rule declares.
     *
     * @param twoFound the start of the message when two are declared; the two keys follow
     * @param noneFound the message when none is declared
     */
    public static ArmrConstant singleDeclaredKey(Map<String, ArmrObject> visitorSymbolTable, List<ArmrConstant> keys,
                                                 String twoFound, String noneFound) throws InvalidArmrRuleException {
        ArmrConstant key = null;
        // Scans keys in list order, so with keys [k1, k2] both declared, the message is twoFound
        // followed by "k1" and "k2". Any third declared key is never reached.
        for (ArmrConstant k : keys) {
            if (visitorSymbolTable.containsKey(k.toString())) {
                if (key != null) {
                    throw new InvalidArmrRuleException(twoFound + "\"" + key + "\" and \"" + k + "\"");
                }
                key = k;
            }
        }
        // An empty keys list always ends here.
        if (key == null) {
            throw new InvalidArmrRuleException(noneFound);
        }
        return key;
    }
}
