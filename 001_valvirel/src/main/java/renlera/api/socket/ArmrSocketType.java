/*
 * Names the two ends of a connection; a socket operation is asked for an address by one of them.
 */
package renlera.api.socket;

public enum ArmrSocketType {
    SERVER,
    CLIENT
}
