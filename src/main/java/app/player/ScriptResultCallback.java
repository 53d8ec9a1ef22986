/*
 * Runs when an evaluated script finishes, ignores the returned value, and asks the bridge to send
 * its current video quality info to the page.
 */
package app.player;

import android.webkit.ValueCallback;

public final class ScriptResultCallback implements ValueCallback {
    public final PlayerListener host;

    public ScriptResultCallback(PlayerListener host) {
        this.host = host;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        ((WebAppInterface) this.host.target).sendVideoQualityInfo();
    }
}
