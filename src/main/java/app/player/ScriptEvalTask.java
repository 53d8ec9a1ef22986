/*
 * Calls one global function on the page's WebView, chosen by mode. Mode 0 runs
 * window.loadingComplete() and, once that script returns, has ScriptResultCallback push the
 * current video quality info. Mode 1 runs window.videoComplete(), and any other mode runs
 * window.playerError().
 */
package app.player;

public final class ScriptEvalTask implements Runnable {
    public final int mode;
    public final PlayerListener host;

    public ScriptEvalTask(PlayerListener host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                PlayerListener playerListener = this.host;
                ((WebAppInterface) playerListener.target).webView.evaluateJavascript("window.loadingComplete();", new ScriptResultCallback(playerListener));
                break;
            case 1:
                ((WebAppInterface) this.host.target).webView.evaluateJavascript("window.videoComplete();", null);
                break;
            default:
                ((WebAppInterface) this.host.target).webView.evaluateJavascript("window.playerError();", null);
                break;
        }
    }
}
