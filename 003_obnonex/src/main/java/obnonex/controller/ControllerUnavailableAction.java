package obnonex.controller;

import obnonex.safezone.Logger;

/**
 * What to do if Controller is unavaliable when security manager is started up.
 */
enum ControllerUnavailableAction {

    /**
     * Rethrows the same exception, so the caller sees the original failure unchanged.
     */
    FAIL {
        @Override
        public void apply(ControllerException controllerException) throws ControllerException {
            throw controllerException;
        }
    },
    IGNORE {
        @Override
        public void apply(ControllerException controllerException) throws ControllerException {
            logger.severe(controllerException.getMessage());
        }
    },
    RETRY {
        @Override
        public void apply(ControllerException controllerException) throws ControllerException {
            logger.prompt("Obnonex info: Management Console is unavailable at present. Instance will try to reconnect later.");
        }
    };

    /**
     * Static fields of an enum are initialised after its constants, so this logger can be used in
     * apply but not while the constants are being built.
     */
    private static Logger logger = Logger.getInstance();
    private static final ControllerUnavailableAction DEFAULT_ACTION = FAIL;

    /**
     * Retrieves the action matching this text, if nothing was found then {@link #DEFAULT_ACTION} is returned.
     *
     * @param string to check
     * @return matched action or default action
     */
    public static ControllerUnavailableAction fromTextOrDefault(String string) {
        for (ControllerUnavailableAction controllerUnavailableAction : ControllerUnavailableAction.values()) {
            // Matching ignores case, and null or unknown text falls back to FAIL.
            if (controllerUnavailableAction.name().equalsIgnoreCase(string)) {
                return controllerUnavailableAction;
            }
        }
        return DEFAULT_ACTION;
    }

    /**
     * Method that handles the Exception elegantly.
     *
     * @param controllerException exception to process
     * @throws ControllerException if the specific action requires it, for instance {@link #FAIL}
     */
    public abstract void apply(ControllerException controllerException) throws ControllerException;

}
