package obnonex.controller.messages;

import java.util.Map;

/**
 * A node status answer: a status, or one of the error codes 401, 403 and 404.
 */
public class NodeStatusResponseMessage extends ResponseMessage {

    private final int responseCode;
    private NodeStatus nodeStatus;

    public NodeStatusResponseMessage() {
        this(200);
    }

    public NodeStatusResponseMessage(int responseCode) {
        this.responseCode = responseCode;
    }

    public static boolean isAcceptedErrorResponseCode(int code) {
        return code == 401 || code == 403 || code == 404;
    }

    @Override
    public void fromJson(Map<?, ?> json) {
        nodeStatus = NodeStatus.valueOf((String) json.get("status"));
    }

    public boolean isNotFound() {
        return responseCode == 404;
    }

    public boolean isUnAuthorized() {
        return responseCode == 401;
    }

    public boolean isForbidden() {
        return responseCode == 403;
    }

    public NodeStatus getNodeStatus() {
        return nodeStatus;
    }

    @Override
    public String toString() {
        return responseCode + " " + nodeStatus;
    }
}
