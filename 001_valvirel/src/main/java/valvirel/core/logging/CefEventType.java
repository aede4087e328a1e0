/*
 * The kinds of rule event written to the CEF log; getName gives the readable name, not the
 * constant name.
 */
package valvirel.core.logging;

/**
 * The CEF event name written in the header after the class id.
 */
public enum CefEventType {
    LOAD_RULE("Load Rule"),
    UNLOAD_RULE("Unload Rule"),
    LINK_RULE("Link Rule"),
    UNLINK_RULE("Unlink Rule"),
    EXECUTE_RULE("Execute Rule"),
    SYNTAX_ERROR("Syntax Error");

    private final String name;

    CefEventType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
