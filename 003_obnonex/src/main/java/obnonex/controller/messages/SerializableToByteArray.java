/*
 * What a transporter needs to send a body: its bytes and their media type.
 */
package obnonex.controller.messages;

import obnonex.connectivity.MediaType;

/**
 * A request body.
 */
public interface SerializableToByteArray {

    byte[] getBytes();

    MediaType getMediaType();
}
