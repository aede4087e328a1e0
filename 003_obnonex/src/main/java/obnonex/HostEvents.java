/*
 * Keeps one process-wide FIFO of security events. Producers call add; a sender peeks a batch,
 * sends it, then removes that many. Because peek leaves events in place, a failed send loses
 * nothing, and writeToLogFile can drain the queue into the log instead. The queue is lock-free, so
 * adds may run during a send, and new events land behind the peeked ones. Removing by count from
 * the head therefore takes exactly the sent batch.
 */
package obnonex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import obnonex.controller.Controller;
import obnonex.events.SecurityEvent;
import obnonex.safezone.Logger;

/**
 * Queue of the security events waiting to be sent to the Management Console or Elasticsearch.
 */
public final class HostEvents {

    private static final HostEvents INSTANCE = new HostEvents();

    private final ConcurrentLinkedQueue<SecurityEvent> events = new ConcurrentLinkedQueue<SecurityEvent>();
    /**
     * Null until setController is called; while null, every event is queued.
     */
    private volatile Controller controller;

    public static HostEvents getInstance() {
        return INSTANCE;
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    /**
     * Queues a CEF event. Nothing is queued for a node the Management Console deleted, since it is never sent.
     */
    public void add(String cefEvent) {
        // Read once, so the null check and the call use the same controller even if it is replaced
        // meanwhile.
        final Controller current = controller;
        if (current != null && current.isNodeDeleted()) {
            return;
        }
        events.add(new SecurityEvent(cefEvent));
    }

    /**
     * @return up to max of the oldest events, left in the queue.
     */
    public List<SecurityEvent> peek(int max) {
        final List<SecurityEvent> out = new ArrayList<SecurityEvent>();
        // Stops at max or at the end of the queue; a max of zero or less gives an empty list.
        for (Iterator<SecurityEvent> it = events.iterator(); it.hasNext() && out.size() < max; ) {
            out.add(it.next());
        }
        return out;
    }

    /**
     * Removes the given number of the oldest events, once they are sent.
     */
    public void remove(int count) {
        // poll returns null on an empty queue, so a count larger than the queue simply empties it.
        for (int i = 0; i < count; i++) {
            events.poll();
        }
    }

    /**
     * Takes the events that could not be sent out of the queue and writes them to the log.
     */
    public void writeToLogFile() {
        final Logger logger = Logger.getInstance();
        int count = 0;
        // Polls until empty, so events added during the drain are logged too.
        for (SecurityEvent event = events.poll(); event != null; event = events.poll()) {
            logger.debug("Undelivered security event: " + event.getMessage());
            count++;
        }
        // Nothing severe is logged when the queue was already empty.
        if (count > 0) {
            logger.severe(count + " security event(s) could not be delivered.");
        }
    }
}
