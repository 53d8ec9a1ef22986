// Stand-in (stubs/): an analytics event carrying a value and a time.
package events;

import analytics.EventBatch;

public final class ValueEvent {
    public final EventBatch batch;
    public final Object value;
    public final long valueLong;

    public ValueEvent(EventBatch batch, Object value, long valueLong) {
        this.batch = batch;
        this.value = value;
        this.valueLong = valueLong;
    }
}
