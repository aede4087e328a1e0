/*
 * Wraps one SecurityEvent and the sending node's id into a single JSON object;
 * SecurityEventsDispatcher sends it alone or as an element of its Batch array.
 */
package obnonex.controller.messages;

import org.json.simple.JSONObject;

import obnonex.events.SecurityEvent;

/**
 * A security event document: {"nodeId", "time" (ms), "event" (CEF)}.
 */
public class SecurityEventRequestMessage extends RequestMessage {

    private final String nodeId;
    private final SecurityEvent event;

    public SecurityEventRequestMessage(String nodeId, SecurityEvent event) {
        this.nodeId = nodeId;
        this.event = event;
    }

    public long getTime() {
        return event.getTime();
    }

    @SuppressWarnings("unchecked")
    @Override
    public String toJSONString() {
        final JSONObject json = new JSONObject();
        json.put("nodeId", nodeId);
        // The time the event was created, not the time it is sent, so an event that waited in the
        // queue keeps its original time.
        json.put("time", event.getTime());
        json.put("event", event.getMessage());
        // json-simple escapes the string values, so quotes or backslashes in the CEF text still
        // give valid JSON.
        return json.toJSONString();
    }
}
