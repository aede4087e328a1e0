package obnonex.controller.messages;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import obnonex.connectivity.MediaType;
import obnonex.events.SecurityEvent;

/**
 * Request class to send multi alerts through Bulk API.
 */
public final class ElasticsearchBulkRequestMessage implements SerializableToByteArray {

    /**
     * The maximum number of messages we're prepared to process in one bulk request.
     */
    public final static int MAX_BULK_SIZE = 1000;

    // collaborator
    private final String indexName;
    private final String nodeId;

    // attributes:
    // -----------
    private final ArrayList<SecurityEventRequestMessage> eventMessages = new ArrayList<SecurityEventRequestMessage>(MAX_BULK_SIZE);

    /**
     * Generates a request message with multiple alerts to Elasticsearch Bulk API.
     *  @param indexName Base name used to create index names.
     * @param nodeId The unique identifier of the Node that raised the alert.
     * @param securityEvents A collection of {@link SecurityEvent} (.i.e OWASP threat detected).
     */
    public ElasticsearchBulkRequestMessage(String indexName, String nodeId, Collection<SecurityEvent> securityEvents) {
        this.indexName = indexName;
        this.nodeId = nodeId;

        // The bulk size limit is only the list's initial capacity. A larger collection is accepted
        // whole.
        addAll(securityEvents);
    }

    private void addAll(Collection<SecurityEvent> securityEvents) {
        for (SecurityEvent event : securityEvents) {
            add(event);
        }
    }

    private void add(SecurityEvent securityEvent) {
        eventMessages.add(new SecurityEventRequestMessage(nodeId, securityEvent));
    }

    /**
     * This media type is used to send data to Elasticsearch, the format is newline delimited JSON.
     *
     * @return MediaType
     */
    public MediaType getMediaType() {
        return MediaType.APPLICATION_X_NDJSON;
    }

    /**
     * Reconstructs ArrayList into JSON string with each in its own new line (newline is important).
     *
     * @return String serialised
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (SecurityEventRequestMessage securityEventRequestMessage : eventMessages) {
            // Each event becomes two lines, the index action and then the document. Every line,
            // including the last, ends in a newline, as the bulk format requires. No events yields
            // an empty body.
            sb.append(defineCompleteIndexOperationJson(securityEventRequestMessage.getTime())).append('\n').append(securityEventRequestMessage.toJSONString()).append('\n');
        }

        return sb.toString();
    }

    /**
     * Returns the bytes of {@link #toString()} in the platform default charset.
     * @return byte[]
     */
    public byte[] getBytes() {
        return toString().getBytes();
    }

    /**
     * Builds the bulk index action line for an alert of the given time.
     *
     * @return complete json string
     */
    private String defineCompleteIndexOperationJson(final long alertTime) {
        return new StringBuilder().append("{\"index\":{\"_index\": \"")
                .append(getIndexValue(alertTime))
                .append("\"}")
                .append("}")
                .toString();
    }

    String getIndexValue(final long alertTime) {
        // For example, index "alerts" with time 0 gives "alerts-1970.01.01" when the JVM's default
        // time zone is UTC. The suffix date follows that default zone.
        return indexName + "-" + formatAsIndexNameSuffixDate(alertTime);
    }

    private static String formatAsIndexNameSuffixDate(long timeInMillis) {
        // A new formatter is made on each call because SimpleDateFormat instances are not
        // thread-safe.
        return new SimpleDateFormat("yyyy.MM.dd").format(new Date(timeInMillis));
    }

}
