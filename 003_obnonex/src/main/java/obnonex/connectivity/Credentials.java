/*
 * Builds a Basic Authorization header from an id and secret that never change after construction;
 * subclasses name and check the secret.
 */
package obnonex.connectivity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * An id and a secret, sent as HTTP Basic authentication.
 */
public abstract class Credentials implements BasicAuthentication {

    private final String id;
    private final String secret;

    protected Credentials(String id, String secret) {
        this.id = id;
        this.secret = secret;
    }

    protected String getSecret() {
        return secret;
    }

    public String getId() {
        return id;
    }

    /**
     * A null secret is sent as an empty one.
     */
    public String basicAuthFormat() {
        // Example: id node1 with secret pw gives node1:pw, encoded from its UTF-8 bytes in
        // standard Base64 and prefixed by Basic and a space. A null id appears as the text null.
        final String pair = id + ":" + (secret == null ? "" : secret);
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }
}
