/*
 * Drains a HostEvents queue through one of two senders: a bulk sender to Elasticsearch, or a
 * sender to the console's security events route that posts one event or one batch per request.
 * Both run the same loop of peek, post, remove: events are read without being taken and removed
 * only after the post returns. A failed post therefore throws IOException with the events still
 * queued for the next call, and the loop ends once peek returns an empty list.
 */
package obnonex.events.dispatcher;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import obnonex.HostEvents;
import obnonex.connectivity.ElasticsearchTransporter;
import obnonex.connectivity.MessageTransporter;
import obnonex.controller.ControllerApi;
import obnonex.controller.NodeCredentials;
import obnonex.controller.messages.ElasticsearchBulkRequestMessage;
import obnonex.controller.messages.RequestMessage;
import obnonex.controller.messages.ResponseMessage;
import obnonex.controller.messages.SecurityEventRequestMessage;
import obnonex.events.SecurityEvent;
import obnonex.safezone.Logger;

/**
 * Sends the queued security events to Elasticsearch (bulk) or to the Management Console. An event leaves the
 * queue once it is sent.
 */
public abstract class SecurityEventsDispatcher {

    /**
     * Puts nodeId and index into each bulk message; the credentials argument is not used, and the
     * post passes null in its place.
     */
    public static SecurityEventsDispatcher getDispatcher(final Logger logger, final String index, final ElasticsearchTransporter transporter) {
        return new SecurityEventsDispatcher() {
            @Override
            public void sendSecurityEvents(String nodeId, NodeCredentials credentials, HostEvents hostEvents) throws IOException {
                final int max = ElasticsearchBulkRequestMessage.MAX_BULK_SIZE;
                // peek(max) hands back at most max events without removing them; e.g. with 5
                // queued and a max of 2, the posts carry 2, 2 and 1 events, and then peek returns
                // empty.
                for (List<SecurityEvent> events = hostEvents.peek(max); !events.isEmpty(); events = hostEvents.peek(max)) {
                    transporter.post(null, "/" + ElasticsearchTransporter.BULK_REQUEST_MARKER,
                            new ElasticsearchBulkRequestMessage(index, nodeId, events), new Acknowledgement());
                    // Removes exactly as many events as were sent, and only after post returned;
                    // an exception from post skips this line and leaves them queued.
                    hostEvents.remove(events.size());
                    logger.debug(events.size() + " security event(s) sent to Elasticsearch");
                }
            }
        };
    }

    /**
     * With batch, each request holds a JSON array of events; otherwise one event per request.
     */
    public static SecurityEventsDispatcher createDispatcher(final MessageTransporter transporter, final boolean batch) {
        return new SecurityEventsDispatcher() {
            @Override
            public void sendSecurityEvents(String nodeId, NodeCredentials credentials, HostEvents hostEvents) throws IOException {
                // The route depends only on nodeId, so it is built once, before the loop.
                final String route = ControllerApi.postSecurityEventsRoute(nodeId);
                // Without batch each request carries a single event, so a queue of 3 takes 3
                // posts.
                final int max = batch ? ElasticsearchBulkRequestMessage.MAX_BULK_SIZE : 1;
                for (List<SecurityEvent> events = hostEvents.peek(max); !events.isEmpty(); events = hostEvents.peek(max)) {
                    // Batch wraps the whole list as a JSON array; the single form takes
                    // events.get(0), which exists because the loop stops on an empty list.
                    final RequestMessage request = batch ? new Batch(nodeId, events) : new SecurityEventRequestMessage(nodeId, events.get(0));
                    transporter.post(credentials.basicAuthFormat(), route, request, new Acknowledgement());
                    hostEvents.remove(events.size());
                }
            }
        };
    }

    public abstract void sendSecurityEvents(String nodeId, NodeCredentials credentials, HostEvents hostEvents) throws IOException;

    /**
     * Serialises its events as a JSON array of SecurityEventRequestMessage objects, all with the
     * same nodeId.
     */
    private static final class Batch extends RequestMessage {
        private final String nodeId;
        private final List<SecurityEvent> events;

        Batch(String nodeId, List<SecurityEvent> events) {
            this.nodeId = nodeId;
            this.events = events;
        }

        @Override
        public String toJSONString() {
            final StringBuilder json = new StringBuilder("[");
            for (SecurityEvent event : events) {
                // A length above 1 means an object already follows the "[", so a comma comes
                // first; e.g. two events give [{...},{...}].
                json.append(json.length() > 1 ? "," : "").append(new SecurityEventRequestMessage(nodeId, event).toJSONString());
            }
            return json.append(']').toString();
        }
    }

    /**
     * The answer carries nothing used here.
     */
    private static final class Acknowledgement extends ResponseMessage {
        /**
         * Nothing is read from the answer.
         */
        @Override
        public void fromJson(Map<?, ?> json) {
        }
    }
}
