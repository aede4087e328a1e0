/*
 * Marker type shared by every ARMR value class; it adds only a line separator constant.
 */
package renlera.api;

/**
 * Any value of the ARMR language.
 */
public interface ArmrObject {

    String LINE_SEPARATOR = System.lineSeparator();
}
