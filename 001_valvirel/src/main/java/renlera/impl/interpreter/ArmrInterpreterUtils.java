/*
 * Helper for reading optional name: value entries out of parsed argument lists.
 */
package renlera.impl.interpreter;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;

public final class ArmrInterpreterUtils {

    private ArmrInterpreterUtils() {}

    /**
     * The value named name in the list values, or null when values is not a list or has no such
     * named value.
     */
    public static ArmrObject findArmrNamedValue(ArmrConstant name, ArmrObject values) {
        if (values instanceof ArmrList) {
            for (ArmrObject o : ((ArmrList) values).getArmrObjects()) {
                // The first entry with the name wins, so (hosts: a, hosts: b) gives a; entries
                // that are not named values are passed over.
                if (o instanceof ArmrNamedValue && ((ArmrNamedValue) o).getName().equals(name)) {
                    return ((ArmrNamedValue) o).getValue();
                }
            }
        }
        return null;
    }
}
