// Stand-in (stubs/): bandwidth bookkeeping; the player's analytics is registered as a listener.
package bandwidth;

import java.util.concurrent.CopyOnWriteArrayList;

public final class BandwidthTracker implements BandwidthSource {
    public final EventDispatcher eventDispatcher = new EventDispatcher();

    public BandwidthTracker(Object listener) {
        eventDispatcher.listeners.add(new ListenerEntry(listener));
    }

    public static final class EventDispatcher {
        public final CopyOnWriteArrayList<ListenerEntry> listeners = new CopyOnWriteArrayList<>();
    }
}
