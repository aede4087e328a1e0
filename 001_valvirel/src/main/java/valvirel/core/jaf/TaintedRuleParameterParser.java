/*
 * The constructor does all of the parsing once and fills four fields, and the getters only read
 * them. A bad entry is recorded rather than thrown, so it never stops construction. getValue and
 * getSettings keep working, while getList, getMap and getCaseInsensitiveMap throw
 * MalformedDataException. Only the last problem found is kept, because each one overwrites the
 * previous message in malformed.
 */
package valvirel.core.jaf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the parameter of a tainted rule. The format is a single value followed by ';'-separated
 * entries:
 * <pre>
 *   value[;source=name[,name...]][;setting.key=value][;key=value]...
 * </pre>
 * "source" entries give the taint sources, "setting." entries the settings, and any other entry
 * the config map. Whitespace around the parts is dropped. An entry without a name, an empty
 * source name or a config key given twice makes the parameter malformed; only the list and map
 * getters report it.
 */
public class TaintedRuleParameterParser {

    static final String SOURCE_KEY = "source";
    static final String SETTING_PREFIX = "setting.";

    private final String value;
    private final List<String> sources = new ArrayList<String>();
    private final Map<String, String> configMap = new LinkedHashMap<String, String>();
    private final Map<String, String> settings = new LinkedHashMap<String, String>();
    private String malformed;

    public TaintedRuleParameterParser(String parameter) {
        // The limit of -1 keeps trailing empty strings, and split always yields at least one
        // element, so parts[0] exists even for an empty parameter; "a;;b=1;" gives ["a", "",
        // "b=1", ""], and the loop below skips the empty entries.
        final String[] parts = parameter.split(";", -1);
        value = parts[0].trim();

        for(int i = 1; i < parts.length; i++) {
            final String entry = parts[i].trim();
            if(entry.length() == 0) {
                continue;
            }
            final int eq = entry.indexOf('=');
            // An entry with no '=' gets an empty key and so counts as malformed; both "x" alone
            // and "=v" are recorded this way.
            final String key = eq < 0 ? "" : entry.substring(0, eq).trim();
            if(key.length() == 0) {
                malformed = "entry without a name: '" + entry + "'";
                continue;
            }
            final String entryValue = entry.substring(eq + 1).trim();

            if(key.equals(SOURCE_KEY)) {
                // The limit of -1 keeps empty items, so both "source=a,,b" and "source=" are
                // flagged; the empty name is still added to the list, but getList then throws.
                for(String source : entryValue.split(",", -1)) {
                    if(source.trim().length() == 0) {
                        malformed = "empty taint source in '" + entry + "'";
                    }
                    sources.add(source.trim());
                }
            } else if(key.startsWith(SETTING_PREFIX)) {
                // A repeated setting name replaces the earlier value without being flagged;
                // "setting.mode=x" is stored under the key "mode".
                settings.put(key.substring(SETTING_PREFIX.length()), entryValue);
            } else if(configMap.put(key, entryValue) != null) {
                malformed = "'" + key + "' is given more than once";
            }
        }
    }

    /**
     * The single value for SINGLE_VALUE, null for the other types.
     */
    public String getValue(ParameterType type) {
        return type == ParameterType.SINGLE_VALUE ? value : null;
    }

    /**
     * The taint source names for TAINT_SOURCE, in order; empty for the other types.
     */
    public List<String> getList(ParameterType type) throws MalformedDataException {
        // The check runs before the type test, so a malformed parameter throws even for types that
        // would only get an empty list.
        checkWellFormed();
        return type == ParameterType.TAINT_SOURCE ? Collections.unmodifiableList(sources) : Collections.<String>emptyList();
    }

    /**
     * The config entries for CONFIG_MAP, in order; empty for the other types.
     */
    public Map<String, String> getMap(ParameterType type) throws MalformedDataException {
        checkWellFormed();
        return type == ParameterType.CONFIG_MAP ? Collections.unmodifiableMap(configMap) : Collections.<String, String>emptyMap();
    }

    /**
     * As getMap, with keys that compare without regard to case; keys equal but for case are
     * malformed.
     */
    public Map<String, String> getCaseInsensitiveMap(ParameterType type) throws MalformedDataException {
        final Map<String, String> map = getMap(type);
        // putAll folds keys that differ only in case into one entry, so a drop in size reveals
        // them: "Mode" and "mode" give a size of 1 against 2.
        final TreeMap<String, String> result = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        result.putAll(map);
        if(result.size() != map.size()) {
            throw new MalformedDataException("config keys differ only in case");
        }
        return result;
    }

    /**
     * The "setting." entries, without the prefix.
     */
    public Map<String, String> getSettings() {
        // Settings are returned even when the parameter is malformed, because no check is made
        // here.
        return Collections.unmodifiableMap(settings);
    }

    private void checkWellFormed() throws MalformedDataException {
        if(malformed != null) {
            throw new MalformedDataException(malformed);
        }
    }

    public static class MalformedDataException extends Exception {
        public MalformedDataException(String message) {
            super(message);
        }
    }
}
