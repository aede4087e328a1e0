/*
 * Records the console's last answer about this node as a status plus an unauthorized flag, and
 * answers the controller's questions about it. Every answer goes through set, which replaces both
 * fields. A fresh registration, a refusal or an awaiting-assignment answer leaves the status null,
 * so none of the status predicates holds until the console reports one.
 */
package obnonex.controller;

import obnonex.controller.messages.NodeStatus;
import obnonex.safezone.Logger;

/**
 * What the Management Console last said about this node.
 */
class InternalNodeStatus {

    private final Logger logger;

    /**
     * Null when the last answer carried no status (registered, awaiting assignment, or refused).
     */
    private volatile NodeStatus status;
    /**
     * True only after the node's credentials were refused; any later answer clears it.
     */
    private volatile boolean unAuthorized;

    InternalNodeStatus(Logger logger) {
        this.logger = logger;
    }

    boolean isRegistrationRequired() {
        return status == NodeStatus.REGISTRATION_REQUIRED;
    }

    /**
     * A refresh request implies the node is still assigned, so both statuses count.
     */
    boolean isNodeAssignedToApplication() {
        // Read once, so both comparisons test the same value.
        final NodeStatus current = status;
        return current == NodeStatus.ASSIGNED || current == NodeStatus.REFRESH_REQUIRED;
    }

    boolean isConfigurationRefreshRequired() {
        return status == NodeStatus.REFRESH_REQUIRED;
    }

    boolean isNodeDeleted() {
        return status == NodeStatus.DELETED;
    }

    boolean isUnAuthorized() {
        return unAuthorized;
    }

    /**
     * Clears both fields; until a status arrives, every predicate is false.
     */
    void onSuccessfulRegistration() {
        set(null, false);
    }

    /**
     * The console does not know this node: register again.
     */
    void onNodeStatusResponseNotFound() {
        logger.debug("Instance unknown to the Management Console");
        set(NodeStatus.REGISTRATION_REQUIRED, false);
    }

    void onNodeStatusResponseUnAuthorized() {
        logger.debug("Instance credentials refused by the Management Console");
        set(null, true);
    }

    /**
     * The node is known but not yet assigned to an application.
     */
    void onNodeStatusResponseForbidden() {
        logger.debug("Instance awaiting assignment on the Management Console");
        set(null, false);
    }

    void received(NodeStatus status) {
        logger.debug("Instance status " + status);
        set(status, false);
    }

    /**
     * The only writer of both fields.
     */
    private void set(NodeStatus status, boolean unAuthorized) {
        this.status = status;
        this.unAuthorized = unAuthorized;
    }
}
