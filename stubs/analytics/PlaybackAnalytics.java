// Stand-in (stubs/): the player's analytics collector; it records only whether it was released.
package analytics;

import common.TaskHandler;

public final class PlaybackAnalytics {
    public final TaskHandler handler;
    public boolean released;

    public PlaybackAnalytics(TaskHandler handler) {
        this.handler = handler;
    }
}
