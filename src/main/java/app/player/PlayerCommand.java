package app.player;

import Q.C_2;

import android.view.View;
import android.webkit.WebView;

/**
 * Runs one player or view action on the UI thread, chosen by action: 0 reload page, 1 rewind, 2
 * stop, 3 show video, 4 forward, 5 pause, any other value hides the video.
 */
public final class PlayerCommand implements Runnable {
    public final int action;
    public final VideoWebInterface bridge;

    public PlayerCommand(VideoWebInterface bridge, int action) {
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
                VideoWebInterface rewindBridge = this.bridge;
                if (rewindBridge.player != null) {
                    // The stored position is moved before seeking, so repeated presses step from
                    // the last requested spot, e.g. 25000 becomes 15000 and 4000 becomes 0.
                    rewindBridge.position = Math.max(rewindBridge.position - 10000, 0);
                    rewindBridge.player.g(rewindBridge.position);
                    break;
                }
                break;
            case 2:
                VideoWebInterface stopBridge = this.bridge;
                C_2 stopPlayer = stopBridge.player;
                if (stopPlayer != null) {
                    stopPlayer.F();
                    // The holder listener is passed to z once playback is stopped, and the pending
                    // hide task is dropped so it cannot fire on a stopped player.
                    stopBridge.player.z(stopBridge.holder);
                    stopBridge.handler.removeCallbacks(stopBridge.hideTask);
                    break;
                }
                break;
            case 3:
                View view = this.bridge.videoView;
                if (view != null) {
                    view.setVisibility(0);
                    break;
                }
                break;
            case 4:
                // Skip forward ten seconds, not past the end
                VideoWebInterface forwardBridge = this.bridge;
                C_2 forwardPlayer = forwardBridge.player;
                if (forwardPlayer != null) {
                    // Clamped to r(), so 95000 with r() at 100000 seeks to 100000 rather than
                    // 105000.
                    forwardBridge.position = Math.min(forwardBridge.position + 10000, forwardPlayer.r());
                    forwardBridge.player.g(forwardBridge.position);
                    break;
                }
                break;
            case 5:
                C_2 pausePlayer = this.bridge.player;
                if (pausePlayer != null) {
                    pausePlayer.D(false);
                    break;
                }
                break;
            default:
                View hiddenView = this.bridge.videoView;
                if (hiddenView != null) {
                    // Invisible rather than gone, so the view keeps its place in the layout.
                    hiddenView.setVisibility(4);
                    break;
                }
                break;
        }
    }
}
