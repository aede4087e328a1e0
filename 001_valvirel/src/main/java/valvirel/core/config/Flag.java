/*
 * Resolves flag names to strings, and from those to booleans, ints or lists. The private method
 * given picks the source by prefix: names with Configuration.PREFIX go to the properties file with
 * that prefix removed, and all others go to System properties. getValue then falls back to
 * DEFAULTS, and nothing is cached.
 */
package valvirel.core.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obnonex.safezone.Configuration;

/**
 * Reads the agent's flags, which are System properties given with their full names
 * (e.g. "com.obnonex.ControllerPresent"), else the settings of the obnonex.properties file that
 * the console connection reads too (obnonex.safezone.Configuration). Every call reads the property
 * anew, since other code sets properties at run time.
 */
public final class Flag {

    /**
     * Values used when a flag is unset; flags not listed here are null (false, 0) when unset.
     */
    private static final Map<String, String> DEFAULTS = new HashMap<String, String>();

    static {
        DEFAULTS.put("com.obnonex.DisableHttpOutputVerifiers", "");
    }

    private Flag() {
    }

    /**
     * @return the flag's value, its default when unset, else null
     */
    public static String getValue(String name) {
        // A given value wins even when it is empty; the default is used only when the source
        // returns null.
        String value = given(name);
        return value != null ? value : DEFAULTS.get(name);
    }

    public static String getValueLowerCase(String name) {
        String value = getValue(name);
        return value != null ? value.toLowerCase() : null;
    }

    /**
     * @return true only for the value "true", in any case
     */
    public static boolean getBoolean(String name) {
        // parseBoolean is false for null, so an unset flag without a default is false, and the
        // trim lets " true " count.
        return Boolean.parseBoolean(trim(getValue(name)));
    }

    /**
     * @return the flag as an int; 0 when unset, and a warning with 0 when not a number
     */
    public static int getInteger(String name) {
        String value = trim(getValue(name));
        // A blank or unset value gives 0 silently; e.g. " 42 " gives 42, while "4x" warns and
        // gives 0.
        if (value == null || value.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            ConsoleLogger.warning("Invalid integer value '" + value + "' for " + name);
            return 0;
        }
    }

    /**
     * @return the flag as an int, or 0 when it is unset or not a number
     */
    public static int getIntOrZero(String name) {
        try {
            String value = trim(getValue(name));
            // Unlike getInteger, a blank value reaches parseInt, whose NumberFormatException
            // yields 0 without a warning.
            return value != null ? Integer.parseInt(value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @return the comma-separated values of the flag, without empty ones; an empty array when unset
     */
    public static String[] getArrayValue(String name) {
        String value = getValue(name);
        if (value == null) {
            return new String[0];
        }
        List<String> values = new ArrayList<String>();
        // Items are not trimmed: "a, ,b" gives "a", " " and "b". Only wholly empty items, as in
        // "a,,b", are dropped.
        for (String v : value.split(",")) {
            if (!v.isEmpty()) {
                values.add(v);
            }
        }
        return values.toArray(new String[0]);
    }

    /**
     * @return whether the flag was given, as opposed to holding its default
     */
    public static boolean isSpecifiedByUser(String name) {
        // Looks only at the source, so a flag whose value equals its default still counts as
        // given.
        return given(name) != null;
    }

    private static String given(String name) {
        // There is no fallback between the two sources; a prefixed name is never read from System
        // properties.
        return name.startsWith(Configuration.PREFIX)
                ? Configuration.OBNONEX_PROPERTIES.getObnonexProperty(name.substring(Configuration.PREFIX.length()))
                : System.getProperty(name);
    }

    private static String trim(String s) {
        return s != null ? s.trim() : null;
    }
}
