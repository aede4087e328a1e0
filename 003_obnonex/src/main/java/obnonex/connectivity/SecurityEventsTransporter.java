package obnonex.connectivity;

import java.io.IOException;

import obnonex.controller.messages.ResponseMessage;
import obnonex.controller.messages.SerializableToByteArray;

/**
 * Posts security events to the Management Console or to Elasticsearch.
 */
public interface SecurityEventsTransporter {

    <T extends ResponseMessage> T post(String basicAuthentication, String path, SerializableToByteArray request, T response) throws IOException;
}
