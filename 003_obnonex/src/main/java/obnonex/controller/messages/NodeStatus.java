/*
 * Values of a status answer's "status" field, which fromJson matches by exact constant name.
 */
package obnonex.controller.messages;

/**
 * The "status" of a node status answer.
 */
public enum NodeStatus {
    REGISTRATION_REQUIRED,
    ASSIGNED,
    REFRESH_REQUIRED,
    DELETED
}
