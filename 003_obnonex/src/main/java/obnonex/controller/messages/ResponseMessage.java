package obnonex.controller.messages;

import java.util.Map;

/**
 * A JSON object answer.
 */
public abstract class ResponseMessage {

    /**
     * Takes its values from the parsed answer.
     */
    public abstract void fromJson(Map<?, ?> json);
}
