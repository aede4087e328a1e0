/*
 * Holds the id and password the console issued, with checks that neither is blank.
 */
package obnonex.controller;

import obnonex.connectivity.Credentials;
import obnonex.utils.StringUtils;

/**
 * The node id and password given by the Management Console at registration.
 */
public class NodeCredentials extends Credentials {

    public NodeCredentials(String id, String password) {
        super(id, password);
    }

    public String getPassword() {
        return getSecret();
    }

    public boolean isNodeIdValid() {
        return !StringUtils.isBlank(getId());
    }

    public boolean isPasswordValid() {
        return !StringUtils.isBlank(getPassword());
    }

    /**
     * Both must be non-blank; a valid id with an empty password fails.
     */
    public boolean areValid() {
        return isNodeIdValid() && isPasswordValid();
    }
}
