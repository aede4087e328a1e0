/*
 * Looks up paths under a key the caller gives, so one validator can serve different path
 * declarations. After checking that the list is non-empty and holds only non-empty strings, it
 * returns the same list. It does not implement ArmrDeclarationValidator, so the key it reads must
 * be made allowed by another validator fed to the structure check.
 */
package renlera.impl.core.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.impl.core.InvalidArmrRuleException;

import java.util.Map;

/**
 * The paths of a declaration such as execute("/bin/sh", ...): one or more non-empty strings.
 */
public class ArmrPathValidator {
    private final Map<String, ArmrObject> visitorSymbolTable;

    public ArmrPathValidator(Map<String, ArmrObject> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
    }

    /**
     * @param targetOSList the rule's OS list; paths are kept as written for every OS
     */
    public ArmrList validatePaths(ArmrConstant key, ArmrList targetOSList) throws InvalidArmrRuleException {
        ArmrObject paths = visitorSymbolTable.get(key.toString());
        // A missing key also fails here, because get returns null and null fails instanceof. For
        // example, an undeclared execute gives "requires at least one path".
        if (!(paths instanceof ArmrList) || ((ArmrList) paths).size() == 0) {
            throw new InvalidArmrRuleException("\"" + key + "\" requires at least one path");
        }
        for (ArmrObject path : ((ArmrList) paths).getArmrObjects()) {
            if (!(path instanceof ArmrString) || ((ArmrString) path).length() == 0) {
                throw new InvalidArmrRuleException("paths of \"" + key + "\" must be non-empty strings, found " + path);
            }
        }
        return (ArmrList) paths;
    }
}
