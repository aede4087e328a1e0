/*
 * Which file access a filesystem rule guards.
 */
package renlera.api.filesystem;

/**
 * NOOP is the operation of a path traversal rule.
 */
public enum ArmrFileSystemOperation {
    READ,
    WRITE,
    NOOP
}
