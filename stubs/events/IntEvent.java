// Stand-in (stubs/): a listener event; kind 7 is media3's first rendered frame.
package events;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class IntEvent implements ListenerSet.Event<Player.Listener> {
    public final int kind;

    public IntEvent(int kind) {
        this.kind = kind;
    }

    @Override
    public void invoke(Player.Listener listener) {
        if (kind == 7) {
            listener.onRenderedFirstFrame();
        }
    }
}
