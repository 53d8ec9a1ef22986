// Stand-in (stubs/): media3's AdaptiveTrackSelection factory, as the track selector is given it.
package callbacks;

import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;

public final class SelectionFactory extends AdaptiveTrackSelection.Factory {
    public final int kind;

    public SelectionFactory(int kind) {
        this.kind = kind;
    }
}
