package obnonex.controller;

import obnonex.controller.messages.NodeStatus;
import obnonex.safezone.Logger;

/**
 * What the Management Console last said about this node.
 */
class InternalNodeStatus {

    private final Logger logger;

    private volatile boolean registrationRequired;
    private volatile boolean assigned;
    private volatile boolean refreshRequired;
    private volatile boolean deleted;
    private volatile boolean unAuthorized;

    InternalNodeStatus(Logger logger) {
        this.logger = logger;
    }

    boolean isRegistrationRequired() {
        return registrationRequired;
    }

    boolean isNodeAssignedToApplication() {
        return assigned;
    }

    boolean isConfigurationRefreshRequired() {
        return refreshRequired;
    }

    boolean isNodeDeleted() {
        return deleted;
    }

    boolean isUnAuthorized() {
        return unAuthorized;
    }

    void onSuccessfulRegistration() {
        set(false, false, false, false, false);
    }

    /**
     * The console does not know this node: register again.
     */
    void onNodeStatusResponseNotFound() {
        logger.debug("Instance unknown to the Management Console");
        set(true, false, false, false, false);
    }

    void onNodeStatusResponseUnAuthorized() {
        logger.debug("Instance credentials refused by the Management Console");
        set(false, false, false, false, true);
    }

    /**
     * The node is known but not yet assigned to an application.
     */
    void onNodeStatusResponseForbidden() {
        logger.debug("Instance awaiting assignment on the Management Console");
        set(false, false, false, false, false);
    }

    void received(NodeStatus status) {
        logger.debug("Instance status " + status);
        set(status == NodeStatus.REGISTRATION_REQUIRED,
            status == NodeStatus.ASSIGNED || status == NodeStatus.REFRESH_REQUIRED,
            status == NodeStatus.REFRESH_REQUIRED,
            status == NodeStatus.DELETED,
            false);
    }

    private void set(boolean registrationRequired, boolean assigned, boolean refreshRequired, boolean deleted, boolean unAuthorized) {
        this.registrationRequired = registrationRequired;
        this.assigned = assigned;
        this.refreshRequired = refreshRequired;
        this.deleted = deleted;
        this.unAuthorized = unAuthorized;
    }
}
