// Stand-in (stubs/): a message to a player target, edited through its fields and handed on to
// media3's PlayerMessage by send().
package playback;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.PlayerMessage;

public final class SurfaceBinding {
    private final ExoPlayer player;
    private final PlayerMessage.Target target;
    public int type;
    public Object payload;
    public boolean sent;

    public SurfaceBinding(ExoPlayer player, PlayerMessage.Target target) {
        this.player = player;
        this.target = target;
    }

    public void send() {
        player.createMessage(target).setType(type).setPayload(payload).send();
        sent = true;
    }
}
