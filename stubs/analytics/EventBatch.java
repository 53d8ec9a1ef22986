// Stand-in (stubs/): the analytics events of one batch, by event flag.
package analytics;

import android.util.SparseArray;

public final class EventBatch {
    public final SparseArray<Object> events = new SparseArray<>();
}
