// Stand-in (stubs/): an immutable snapshot of a TrackParametersBuilder, kept as media3 parameters.
package tracks;

import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

public final class TrackParameters {
    public final DefaultTrackSelector.Parameters values;

    public TrackParameters(TrackParametersBuilder builder) {
        values = builder.applyTo(DefaultTrackSelector.Parameters.DEFAULT.buildUpon()).build();
    }
}
