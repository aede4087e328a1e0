/*
 * A key=value pair of a CEF event extension, held as a node of a doubly linked circular list; next
 * and prev are package-visible so code in the package can link nodes in.
 */
package valvirel.core.logging;

/**
 * One key=value node of the circular list that CefEvent keeps. A new node links to itself.
 */
final class CEFExtension {
    private final String name;
    private final String value;

    CEFExtension next;
    CEFExtension prev;

    CEFExtension(String name, String value) {
        this.name = name;
        this.value = value;
        this.next = this.prev = this;
    }

    String getName() {
        return name;
    }

    String getValue() {
        return value;
    }
}
