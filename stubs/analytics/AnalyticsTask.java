// Stand-in (stubs/): a task for the analytics collector; kind 0 releases it.
package analytics;

public final class AnalyticsTask implements Runnable {
    public final int kind;
    public final PlaybackAnalytics analytics;

    public AnalyticsTask(int kind, PlaybackAnalytics analytics) {
        this.kind = kind;
        this.analytics = analytics;
    }

    @Override
    public void run() {
        if (kind == 0) {
            analytics.released = true;
        }
    }
}
