/*
 * Runs one player or page command on the UI thread, chosen by an action code from
 * WebAppInterface's JavaScript methods. Code 0 reloads the WebView, 1 rewinds, 2 stops, 3 shows
 * the video view, 4 fast-forwards, 5 pauses, and any other code hides the view. Each branch reads
 * the shared bridge fields when it runs, and does nothing when the object it needs is null. Rewind
 * and forward step from the bridge's stored position, then write the new target back before
 * seeking, so repeated presses build on each other.
 */
package app.player;

import playback.VideoPlayer;

import android.view.View;
import android.webkit.WebView;

public final class PlayerCommand implements Runnable {
    /**
     * Picks the branch in run. WebAppInterface passes 0 through 6, and 6 falls to the default hide
     * branch.
     */
    public final int action;
    public final WebAppInterface bridge;

    public PlayerCommand(WebAppInterface bridge, int action) {
        this.action = action;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                WebView webView = this.bridge.webView;
                if (webView != null) {
                    webView.reload();
                    break;
                }
                break;
            case 1:
                // Skip back ten seconds, not before the start
                WebAppInterface rewindBridge = this.bridge;
                if (rewindBridge.player != null) {
                    // With a stored position of 4000, 4000 - 10000 is clamped to 0, so seekTo(0)
                    // restarts the video.
                    rewindBridge.position = Math.max(rewindBridge.position - 10000, 0);
                    rewindBridge.player.seekTo(rewindBridge.position);
                    break;
                }
                break;
            case 2:
                WebAppInterface stopBridge = this.bridge;
                VideoPlayer stopPlayer = stopBridge.player;
                if (stopPlayer != null) {
                    stopPlayer.stop();
                    // The holder listener is removed once playback is stopped, and the pending
                    // hide task is dropped so it cannot fire on a stopped player.
                    stopBridge.player.removeListener(stopBridge.holder);
                    stopBridge.handler.removeCallbacks(stopBridge.hideTask);
                    break;
                }
                break;
            case 3:
                View view = this.bridge.videoView;
                if (view != null) {
                    // 0 is View.VISIBLE.
                    view.setVisibility(0);
                    break;
                }
                break;
            case 4:
                // Skip forward ten seconds, not past the end
                WebAppInterface forwardBridge = this.bridge;
                VideoPlayer forwardPlayer = forwardBridge.player;
                if (forwardPlayer != null) {
                    // Clamped to the duration, so 95000 with a duration of 100000 seeks to 100000 rather than
                    // 105000.
                    forwardBridge.position = Math.min(forwardBridge.position + 10000, forwardPlayer.getDuration());
                    forwardBridge.player.seekTo(forwardBridge.position);
                    break;
                }
                break;
            case 5:
                VideoPlayer pausePlayer = this.bridge.player;
                if (pausePlayer != null) {
                    pausePlayer.setPlayWhenReady(false);
                    break;
                }
                break;
            default:
                View hiddenView = this.bridge.videoView;
                if (hiddenView != null) {
                    // 4 is View.INVISIBLE, so the view is hidden but still keeps its space in the
                    // layout.
                    hiddenView.setVisibility(4);
                    break;
                }
                break;
        }
    }
}
