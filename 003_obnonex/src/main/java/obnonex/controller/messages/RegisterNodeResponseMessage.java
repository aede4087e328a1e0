package obnonex.controller.messages;

import java.util.Map;

import obnonex.utils.StringUtils;

/**
 * The registration answer: {"nodeId": ..., "password": ...}.
 */
public class RegisterNodeResponseMessage extends ResponseMessage {

    private String nodeId;
    private String password;

    @Override
    public void fromJson(Map<?, ?> json) {
        final Object id = json.get("nodeId");
        final Object pwd = json.get("password");
        nodeId = id == null ? null : id.toString();
        password = pwd == null ? null : pwd.toString();
    }

    public boolean isNodeIdSet() {
        return !StringUtils.isBlank(nodeId);
    }

    public String getNodeIdString() {
        return nodeId;
    }

    public String getPassword() {
        return password;
    }
}
