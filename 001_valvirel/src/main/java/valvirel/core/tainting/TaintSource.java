/*
 * Lists the origins a TaintData can record, and the set used when a rule names none.
 */
package valvirel.core.tainting;

import java.util.EnumSet;

/**
 * Where tainted data came from.
 */
public enum TaintSource {
    SERVLET,
    HTTP_SERVLET,
    HTTP_COOKIE,
    BUILT_IN_SELF_TEST,
    DATABASE,
    JAVA_DESERIALIZATION,
    XML_DESERIALIZATION;

    /**
     * The sources of a rule that names none: the HTTP request.
     */
    public static final EnumSet<TaintSource> DEFAULT_SOURCES = EnumSet.of(SERVLET, HTTP_SERVLET, HTTP_COOKIE);
}
