/*
 * Holds the agent name, computed once when the object is made.
 */
package obnonex.controller.messages;

import obnonex.controller.AgentNamer;

/**
 * The agent details of this node.
 */
public class ContainerFingerprint {

    private final String agentName = AgentNamer.makeAgentName();

    public String getAgentName() {
        return agentName;
    }
}
