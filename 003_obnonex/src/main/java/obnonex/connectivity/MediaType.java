/*
 * Maps each body format the agent sends, JSON or newline-delimited JSON, to its Content-Type
 * value.
 */
package obnonex.connectivity;

public enum MediaType {
    APPLICATION_JSON("application/json"),
    APPLICATION_X_NDJSON("application/x-ndjson");

    private final String contentType;

    MediaType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }
}
