/*
 * Picks the name this agent reports: the configured name when set, else the local host name, else
 * unknown.
 */
package obnonex.controller;

import java.net.InetAddress;
import java.net.UnknownHostException;

import obnonex.safezone.Configuration;

public final class AgentNamer {

    private AgentNamer() {
    }

    /**
     * @return com.obnonex.agent.name if set, else the host name.
     */
    public static String makeAgentName() {
        final String name = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("agent.name");
        if (name != null) {
            return name;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "unknown";
        }
    }
}
