/*
 * Base of the JSON request bodies: a subclass supplies only toJSONString, and this class turns it
 * into UTF-8 bytes tagged with MediaType.APPLICATION_JSON.
 */
package obnonex.controller.messages;

import java.nio.charset.StandardCharsets;

import obnonex.connectivity.MediaType;

/**
 * A JSON request body, sent in UTF-8.
 */
public abstract class RequestMessage implements SerializableToByteArray {

    public abstract String toJSONString();

    /**
     * The JSON is built anew on each call.
     */
    public byte[] getBytes() {
        return toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    public MediaType getMediaType() {
        return MediaType.APPLICATION_JSON;
    }
}
