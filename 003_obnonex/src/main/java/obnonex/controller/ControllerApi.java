/*
 * Builds the console's URL paths; all but registration sit under the node id, so node 7 fetches
 * its rules from /api/nodes/7/rules.
 */
package obnonex.controller;

/**
 * Management Console routes; the stand-in console (stubs/console) serves the same.
 */
public final class ControllerApi {

    private static final String NODES = "/api/nodes";

    private ControllerApi() {
    }

    public static String postRegisterNodeRoute() {
        return NODES;
    }

    public static String putNodeStatusRoute(String nodeId) {
        return NODES + "/" + nodeId + "/status";
    }

    public static String getJvcRulesRoute(String nodeId) {
        return NODES + "/" + nodeId + "/rules";
    }

    public static String postSecurityEventsRoute(String nodeId) {
        return NODES + "/" + nodeId + "/events";
    }
}
