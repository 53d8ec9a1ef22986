// Stand-in (stubs/): media3's DefaultTrackSelector, with the app's own TrackParameters applied on
// top of media3's current parameters (so track overrides stay).
package tracks;

import callbacks.SelectionFactory;

import android.content.Context;

import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

public final class VideoTrackSelector extends DefaultTrackSelector {
    public final Object lock = new Object();
    public TrackParameters parameters;

    public VideoTrackSelector(Context context, SelectionFactory selectionFactory) {
        super(context, selectionFactory);
        parameters = new TrackParameters(new TrackParametersBuilder(getParameters()));
    }

    public TrackParametersBuilder newParametersBuilder() {
        synchronized (lock) {
            return new TrackParametersBuilder(parameters);
        }
    }

    public void setParameters(TrackParameters trackParameters) {
        synchronized (lock) {
            parameters = trackParameters;
        }
        setParameters(new TrackParametersBuilder(trackParameters).applyTo(getParameters().buildUpon()).build());
    }

    public void updateParameters(TrackParameters trackParameters) {
        setParameters(trackParameters);
    }
}
