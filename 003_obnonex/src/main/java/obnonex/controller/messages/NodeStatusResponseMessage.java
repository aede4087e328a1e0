/*
 * Holds one node status answer: the HTTP code, fixed at construction, and the status, filled in
 * later by fromJson from the JSON body. The status stays null until fromJson runs, so an error
 * answer built with only a code reports its code and a null status.
 */
package obnonex.controller.messages;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * A node status answer: a status, or one of the error codes 401, 403 and 404.
 */
public class NodeStatusResponseMessage extends ResponseMessage {

    private final int responseCode;
    private NodeStatus nodeStatus;

    public NodeStatusResponseMessage() {
        this(HttpURLConnection.HTTP_OK);
    }

    public NodeStatusResponseMessage(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * True only for 401, 403 and 404, the three error codes that have their own query method
     * below.
     */
    public static boolean isAcceptedErrorResponseCode(int code) {
        return code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN || code == HttpURLConnection.HTTP_NOT_FOUND;
    }

    @Override
    public void fromJson(Map<?, ?> json) {
        // Enum.valueOf needs the exact constant name: a missing "status" key gives null and a
        // NullPointerException, an unknown name an IllegalArgumentException, and a non-string
        // value a ClassCastException.
        nodeStatus = NodeStatus.valueOf((String) json.get("status"));
    }

    public boolean isNotFound() {
        return responseCode == HttpURLConnection.HTTP_NOT_FOUND;
    }

    public boolean isUnAuthorized() {
        return responseCode == HttpURLConnection.HTTP_UNAUTHORIZED;
    }

    public boolean isForbidden() {
        return responseCode == HttpURLConnection.HTTP_FORBIDDEN;
    }

    public NodeStatus getNodeStatus() {
        return nodeStatus;
    }

    @Override
    public String toString() {
        // Prints e.g. "200 ASSIGNED", or "404 null" when no status was read.
        return responseCode + " " + nodeStatus;
    }
}
