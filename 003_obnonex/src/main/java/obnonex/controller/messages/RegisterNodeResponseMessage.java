/*
 * Reads the node id and password of a registration answer; isNodeIdSet tells whether a non-blank
 * id came back.
 */
package obnonex.controller.messages;

import java.util.Map;
import java.util.Objects;

import obnonex.utils.StringUtils;

/**
 * The registration answer: {"nodeId": ..., "password": ...}.
 */
public class RegisterNodeResponseMessage extends ResponseMessage {

    private String nodeId;
    private String password;

    @Override
    public void fromJson(Map<?, ?> json) {
        // Objects.toString keeps a missing key as null and turns a non-string value into text,
        // e.g. the number 7 into "7".
        nodeId = Objects.toString(json.get("nodeId"), null);
        password = Objects.toString(json.get("password"), null);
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
