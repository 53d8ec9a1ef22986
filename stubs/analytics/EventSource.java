// Stand-in (stubs/): collects analytics events into batches.
package analytics;

import events.ValueEvent;

public final class EventSource {
    public EventBatch createBatch() {
        return new EventBatch();
    }

    public void send(EventBatch batch, int eventFlag, ValueEvent event) {
        batch.events.put(eventFlag, event);
    }
}
