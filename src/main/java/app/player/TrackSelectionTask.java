/*
 * Applies a track choice from the page on the UI thread. Mode 0 overrides the audio renderer (type
 * 1) and any other mode the text renderer (type 3), both through WebAppInterface.selectTrack.
 */
package app.player;

public final class TrackSelectionTask implements Runnable {
    public final int mode;
    public final WebAppInterface bridge;
    public final int trackIndex;

    public TrackSelectionTask(WebAppInterface bridge, int trackIndex, int mode) {
        this.mode = mode;
        this.bridge = bridge;
        this.trackIndex = trackIndex;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Audio renderer
                WebAppInterface audioBridge = this.bridge;
                // Both must be present because selectTrack dereferences trackSelector. When either
                // is missing, the choice is dropped and the page gets no reply.
                if (audioBridge.player != null && audioBridge.trackSelector != null) {
                    audioBridge.selectTrack(1, this.trackIndex);
                }
                break;
            default:
                // Text renderer
                WebAppInterface textBridge = this.bridge;
                if (textBridge.player != null && textBridge.trackSelector != null) {
                    textBridge.selectTrack(3, this.trackIndex);
                }
                break;
        }
    }
}
