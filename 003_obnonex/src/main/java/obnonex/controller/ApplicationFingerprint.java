/*
 * Splits a guest command line into the application's path and the arguments that follow it,
 * skipping the guest options in front.
 */
package obnonex.controller;

/**
 * The application the agent runs: its main class (or the jar of -jar) and the arguments after it. The guest options
 * before them (-cp path, -Dkey=value) are not the application's.
 */
public class ApplicationFingerprint {

    private final String applicationPath;
    private final String applicationArgs;

    public ApplicationFingerprint(String[] args) {
        String path = null;
        int i = 0;
        // Scans until the first word without a leading dash, or the word after -jar. -cp and its
        // aliases also consume the next word, their value.
        while (args != null && path == null && i < args.length) {
            final String arg = args[i++];
            if (arg.equals("-cp") || arg.equals("-classpath") || arg.equals("--class-path")) {
                i++;
            } else if (arg.equals("-jar") && i < args.length) {
                path = args[i++];
            } else if (!arg.startsWith("-")) {
                path = arg;
            }
        }
        final StringBuilder rest = new StringBuilder();
        // Example: -cp lib App a b gives path App and arguments a b. The joined string uses single
        // spaces and is empty when nothing follows.
        for (int j = i; args != null && j < args.length; j++) {
            rest.append(j > i ? " " : "").append(args[j]);
        }
        // Null when args is null or every word is an option.
        this.applicationPath = path;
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
