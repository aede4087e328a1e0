/*
 * Names the CSRF directives and turns a raw directive value into a list through a Parser chosen
 * for each constant. Single-value directives give a one-element list, and list directives give the
 * split items.
 */
package valvirel.core.jaf.csrf;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The CSRF configuration directives. WHITELIST and METHODS take a comma list; the others a single
 * value.
 */
@Inaccessible
public enum ConfigType
{
    WHITELIST, METHODS, SINGLE_TOKEN, VALIDATE_X_REQUESTED_WITH_HEADER, CSRF_TOKEN_NAME;

    /**
     * Parses the raw value of a directive.
     */
    public interface Parser
    {
        List<String> parse();
    }

    /**
     * Matches the constant name without regard to case; null when unknown.
     */
    public static ConfigType fromString(String name)
    {
        for (ConfigType type : values())
        {
            // equalsIgnoreCase returns false for null, so a null name gives null rather than an
            // exception.
            if (type.name().equalsIgnoreCase(name))
            {
                return type;
            }
        }
        return null;
    }

    /**
     * List values are split at commas, trimmed, and empty items dropped.
     */
    public Parser getParser(final String value)
    {
        if (this != WHITELIST && this != METHODS)
        {
            return new Parser()
            {
                @Override
                public List<String> parse()
                {
                    // The value is only trimmed, so an empty value yields a list that holds one
                    // empty string.
                    return Collections.singletonList(value.trim());
                }
            };
        }
        return new Parser()
        {
            @Override
            public List<String> parse()
            {
                List<String> values = new ArrayList<String>();
                // "GET, ,POST," gives [GET, POST]; split drops trailing empty strings, and the
                // length check drops blank items in the middle.
                for (String item : value.split(","))
                {
                    if (item.trim().length() > 0)
                    {
                        values.add(item.trim());
                    }
                }
                return values;
            }
        };
    }
}
