// Stand-in (stubs/): what VideoPlayer is built from; the suppliers hand it the track selector and
// the load control.
package playback;

import callbacks.Provider;

import android.content.Context;

public final class PlayerBuilder {
    public final Context context;
    public final PlayerOptions renderersFactory;
    public boolean buildCalled;
    public Provider trackSelectorSupplier;
    public Provider loadControlSupplier;

    public PlayerBuilder(Context context, PlayerOptions renderersFactory) {
        this.context = context;
        this.renderersFactory = renderersFactory;
    }
}
