/*
 * Parses a response stream as JSON, fills the caller's message object from it, and closes the
 * stream in every case.
 */
package obnonex.connectivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import obnonex.controller.messages.ResponseMessage;

/**
 * Reads a JSON object answer into a response message.
 */
final class JsonMessagesTranslator {

    private JsonMessagesTranslator() {
    }

    static <T extends ResponseMessage> T mapJsonToResponseMessage(InputStream in, T response) throws IOException {
        try {
            // The body is read as UTF-8, whatever charset the server declares.
            final Object json = new JSONParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            // A top-level array, string or number is refused, since fromJson expects an object.
            if (!(json instanceof JSONObject)) {
                throw new IOException("Response is not a JSON object");
            }
            response.fromJson((JSONObject) json);
            return response;
        } catch (ParseException | RuntimeException e) {
            throw new IOException("Invalid JSON response: " + e, e);
        } finally {
            in.close();
        }
    }
}
