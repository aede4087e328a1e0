/*
 * Static helper that separates a file rule's path from its optional MD5 sum.
 */
package valvirel.core.jaf.parser;

/**
 * Splits a file rule parameter "path" or "path;md5=HEX" into the path and the MD5 sum.
 */
public final class FileParser {

    public static final String MD5_SEPARATOR = ";md5=";

    private FileParser() {
    }

    /**
     * Returns {path, md5}; the md5 is "" when the parameter has none.
     */
    public static String[] splitParameter(final String parameter) {
        // Because lastIndexOf is used, the path itself may contain ";md5="; "/a;md5=x;md5=AB "
        // gives the path "/a;md5=x" and the md5 "ab".
        final int i = parameter.lastIndexOf(MD5_SEPARATOR);
        if(i < 0) {
            return new String[] {parameter, ""};
        }
        return new String[] {parameter.substring(0, i), parameter.substring(i + MD5_SEPARATOR.length()).trim().toLowerCase()};
    }
}
