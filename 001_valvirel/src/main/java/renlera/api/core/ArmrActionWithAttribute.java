/*
 * Adds to an action the attribute key and the target value written with it.
 */
package renlera.api.core;

/**
 * An action carrying an attribute, such as a socket action that secures the connection.
 */
public interface ArmrActionWithAttribute extends ArmrAction {

    ArmrActionTarget getTarget();

    ArmrActionAttribute getAttribute();
}
