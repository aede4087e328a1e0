package renlera.api.core;

/**
 * The value given to an action attribute. Its toString is the value as written.
 */
public interface ArmrActionTarget {
}
