/*
 * Validates a host and port pair for a destination and keeps the parsed parts plus a composed URL.
 * The constructor is the only place values are checked, and it throws ControllerException with the
 * destination's label for the first problem found. The static port check is shared with
 * RelayStarter.
 */
package obnonex.connectivity;

import obnonex.controller.ControllerException;

public class VerifiedUrl {

    private final String url;

    private final HttpDestination httpDestination;
    private final boolean isSecure;

    private final String host;
    private final int portNumber;

    public VerifiedUrl(HttpDestination httpDestination, boolean isSecure, String host, String port) throws ControllerException {
        if (host == null || host.length() == 0) {
            throw new ControllerException(httpDestination.getLabel() + " is not configured correctly. Host is not specified.");
        }
        String hostLowerCase = host.toLowerCase();
        if (hostLowerCase.startsWith("http:") || hostLowerCase.startsWith("https:") || hostLowerCase.contains("://")) {
            throw new ControllerException(httpDestination.getLabel() + " host parameter should not specify the protocol.");
        }

        if (port == null || port.length() == 0) {
            throw new ControllerException(httpDestination.getLabel() + " is not configured correctly. Port is not specified.");
        }
        if (!isPortValid(port)) {
            throw new ControllerException(httpDestination.getLabel() + " is not configured correctly. Invalid port is specified.");
        }

        this.portNumber = Integer.parseInt(port);
        this.host = host;
        this.isSecure = isSecure;
        this.url = ( isSecure ? "https://" : "http://"  ) + host + ":" + port;

        this.httpDestination = httpDestination;
    }

    public String getUrl() {
        return url;
    }

    HttpDestination getHttpDestination() {
        return httpDestination;
    }

    public boolean isSecure() {
        return isSecure;
    }

    public String getHost() {
        return host;
    }

    public int getPortNumber() {
        return portNumber;
    }

    /**
     * Returns false for null, non-numeric text or values outside 1 to 65535, because
     * Integer.parseInt(null) also throws NumberFormatException.
     */
    static boolean isPortValid(String port) {
        try {
            int portNumber = Integer.parseInt(port);

            if (portNumber < 1 || portNumber > 65535) {
                return false;
            }
            return true;

        } catch (NumberFormatException e) {
            return false;
        }
    }
}
