package valvirel.core.jaf.csrf;

import drlvm.unsafe.Inaccessible;

import java.util.List;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.InvalidRuleParameterException;

/**
 * Instances of {@link Configuration} represent CSRF configuration directives.
 */
@Inaccessible
public class Configuration
{
    /** Configuration type */
    private final ConfigType type;
    /** Parsed configuration values */
    private final List<String> values;

    /**
     * Instances come only from getConfiguration, which guarantees a known type and a non-empty raw
     * value.
     */
    private Configuration(ConfigType type, List<String> values)
    {
        this.type = type;
        this.values = values;
    }

    public List<String> getValues()
    {
        return values;
    }

    public ConfigType getType()
    {
        return type;
    }

    /**
     * Checks whether parameter-value pair was invalid
     * 
     * @param matchedTokens List of parameter-value pair tokens
     */
    private static boolean isParameterValuePairInvalid(String[] matchedTokens) {
        // Fewer than two tokens means there was no '='. Because split keeps a trailing empty
        // string when a limit is given, "x=" yields ["x", ""] and is rejected by the last check.
        return matchedTokens.length < 2 || matchedTokens[0].length() == 0 || matchedTokens[1].length() == 0;
    }
    
    /**
     * Create a new {@link Configuration} instance from a parameter-value pair
     * 
     * @param parameterValuePair A parameter-value pair
     * @return The created {@link Configuration} instance
     * @throws InvalidRuleException is thrown for an illegal {@code parameterValuePair}
     */
    public static Configuration getConfiguration(String parameterValuePair) throws InvalidRuleException
    {
        // The limit of 2 splits only at the first '=', so "a=b=c" gives name "a" and value "b=c".
        // A null argument throws NullPointerException.
        final String[] parameterValuePairTokens = parameterValuePair.split("=", 2);
        // property name and value parts must not be empty
        if (isParameterValuePairInvalid(parameterValuePairTokens)) {
            // e.g. empty or starting with '=' or no '='
            throw new InvalidRuleParameterException(parameterValuePair);
        }
        
        // An unknown name raises InvalidRuleException, while a malformed pair raises
        // InvalidRuleParameterException.
        final ConfigType configType = ConfigType.fromString(parameterValuePairTokens[0]);
        if (configType == null) {
            // property is not a known ConfigType
            throw new InvalidRuleException("csrf config parameter '" + parameterValuePair + "' is not configurable");
        }
        
        // property has a known ConfigType => parse property value (into a List of Strings)
        return new Configuration(configType, configType.getParser(parameterValuePairTokens[1]).parse());
    }
}
