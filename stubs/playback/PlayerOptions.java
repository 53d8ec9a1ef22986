// Stand-in (stubs/): media3's DefaultRenderersFactory, with the two fields MainActivity sets;
// VideoPlayer applies them when it builds the ExoPlayer.
package playback;

import android.content.Context;

import androidx.media3.exoplayer.DefaultRenderersFactory;

public final class PlayerOptions extends DefaultRenderersFactory {
    public int extensionRendererMode;
    public boolean enableDecoderFallback;

    public PlayerOptions(Context context) {
        super(context);
    }
}
