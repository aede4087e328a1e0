package obnonex.controller;

/**
 * The application the agent runs: its first argument (main class or jar) and the arguments after it.
 */
public class ApplicationFingerprint {

    private final String applicationPath;
    private final String applicationArgs;

    public ApplicationFingerprint(String[] args) {
        final StringBuilder rest = new StringBuilder();
        for (int i = 1; args != null && i < args.length; i++) {
            rest.append(i > 1 ? " " : "").append(args[i]);
        }
        this.applicationPath = args != null && args.length > 0 ? args[0] : null;
        this.applicationArgs = rest.toString();
    }

    public String getApplicationPath() {
        return applicationPath;
    }

    public String getApplicationArgs() {
        return applicationArgs;
    }

    @Override
    public String toString() {
        return "applicationPath : " + applicationPath + ", applicationArgs : " + applicationArgs;
    }
}
