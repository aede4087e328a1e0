/*
 * Every five seconds, polls the node status with all fingerprints and pulls the new configuration
 * when the console asks for a refresh. It never stops on its own.
 */
package obnonex.controller;

import obnonex.controller.messages.NodeStatusRequestMessageFormat;
import obnonex.safezone.Logger;

/**
 * Reports the node status with all fingerprints, and downloads the rules when the console asks.
 */
class NodeStatusJob extends DaemonJob {

    private final Controller controller;

    NodeStatusJob(Logger logger, Controller controller) {
        super(logger, PollInterval.EVERY_FIVE_SECONDS);
        this.controller = controller;
    }

    @Override
    boolean runOnce() {
        try {
            controller.checkNodeStatus(null, NodeStatusRequestMessageFormat.WITH_ALL_FINGERPRINTS);
            if (controller.isConfigurationRefreshRequired()) {
                controller.refreshConfiguration();
            }
        } catch (ControllerException e) {
            logger.severe(e.getMessage());
        }
        return true;
    }
}
