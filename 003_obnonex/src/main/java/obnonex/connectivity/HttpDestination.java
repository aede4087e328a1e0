/*
 * Names the two servers the agent sends to; toString returns the readable label, so the constants
 * print as that text in messages.
 */
package obnonex.connectivity;

public enum HttpDestination {
    MANAGEMENT_CONSOLE("Management Console"),
    ELASTICSEARCH("Elasticsearch");

    private final String label;

    HttpDestination(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
