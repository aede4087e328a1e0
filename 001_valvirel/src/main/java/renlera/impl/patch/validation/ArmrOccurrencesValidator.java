/*
 * Finds the occurrences named value inside the patch target declaration that the caller's key
 * names. It checks that the value is a list of integers of at least 1 and returns an empty list
 * when the value is absent. The key is passed on each call, so one instance serves any target
 * declaration kept in the same symbol table.
 */
package renlera.impl.patch.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.impl.constants.ArmrPatchConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.interpreter.ArmrInterpreterUtils;

import java.util.Map;

/**
 * occurrences: [1, ...] of the patch target declaration, positive integers; empty when not given.
 */
public class ArmrOccurrencesValidator {
    private final Map<String, ArmrObject> visitorSymbolTable;

    public ArmrOccurrencesValidator(Map<String, ArmrObject> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
    }

    /**
     * @param patchTargetKey the key of the patch target declaration, e.g. function
     */
    public ArmrList validateOccurrencesValues(ArmrConstant patchTargetKey) throws InvalidArmrRuleException {
        ArmrObject occurrences = ArmrInterpreterUtils.findArmrNamedValue(ArmrPatchConstants.OCCURRENCES_KEY,
                visitorSymbolTable.get(patchTargetKey.toString()));
        if (occurrences == null) {
            return ArmrList.EMPTY;
        }
        if (!(occurrences instanceof ArmrList)) {
            throw new InvalidArmrRuleException("\"occurrences\" must be a list of integers, found " + occurrences);
        }
        for (ArmrObject o : ((ArmrList) occurrences).getArmrObjects()) {
            // The bound is 1, not 0: occurrences: [1, 3] passes, occurrences: [0] throws, and a
            // string item throws before intValue is read.
            if (!(o instanceof ArmrInteger) || ((ArmrInteger) o).intValue() < 1) {
                throw new InvalidArmrRuleException("\"occurrences\" takes positive integers, found " + o);
            }
        }
        return (ArmrList) occurrences;
    }
}
