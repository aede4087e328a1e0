/*
 * Holds the extension keys that must not appear in CEF events; the flag is read once, when the
 * class loads.
 */
package valvirel.core.logging;

import java.util.HashSet;
import java.util.Set;

import valvirel.core.config.Flag;

/**
 * Leaves out of the events the extension keys listed in com.obnonex.RedactExtensions
 * (comma-separated); every other key is allowed.
 */
final class CefRedaction {

    private static final CefRedaction INSTANCE = new CefRedaction(Flag.getArrayValue("com.obnonex.RedactExtensions"));

    private final Set<String> redactedKeys = new HashSet<String>();

    private CefRedaction(String[] keys) {
        for (String key : keys) {
            // Keys are trimmed, so "a, b" lists a and b; lookups are then exact and
            // case-sensitive.
            redactedKeys.add(key.trim());
        }
    }

    static CefRedaction getInstance() {
        return INSTANCE;
    }

    boolean isAllowed(String key) {
        return !redactedKeys.contains(key);
    }
}
