// Stand-in (stubs/): the track limits the app sets, read from and written to media3's parameters.
package tracks;

import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import com.google.common.collect.ImmutableList;

public final class TrackParametersBuilder {
    public int maxVideoWidth;
    public int maxVideoHeight;
    public int minVideoWidth;
    public int minVideoHeight;
    public int maxVideoBitrate;
    public int maxAudioBitrate;
    public boolean exceedVideoConstraints;
    public boolean allowNonSeamlessAdaptiveness;
    public boolean allowMixedMimeTypes;
    public boolean allowMixedDecoderSupport;
    public ImmutableList<String> preferredVideoMimeTypes;

    public TrackParametersBuilder(TrackParameters current) {
        this(current.values);
    }

    TrackParametersBuilder(DefaultTrackSelector.Parameters current) {
        maxVideoWidth = current.maxVideoWidth;
        maxVideoHeight = current.maxVideoHeight;
        minVideoWidth = current.minVideoWidth;
        minVideoHeight = current.minVideoHeight;
        maxVideoBitrate = current.maxVideoBitrate;
        maxAudioBitrate = current.maxAudioBitrate;
        exceedVideoConstraints = current.exceedVideoConstraintsIfNecessary;
        allowNonSeamlessAdaptiveness = current.allowVideoNonSeamlessAdaptiveness;
        allowMixedMimeTypes = current.allowVideoMixedMimeTypeAdaptiveness;
        allowMixedDecoderSupport = current.allowVideoMixedDecoderSupportAdaptiveness;
        preferredVideoMimeTypes = current.preferredVideoMimeTypes;
    }

    DefaultTrackSelector.Parameters.Builder applyTo(DefaultTrackSelector.Parameters.Builder builder) {
        return builder
                .setMaxVideoSize(maxVideoWidth, maxVideoHeight)
                .setMinVideoSize(minVideoWidth, minVideoHeight)
                .setMaxVideoBitrate(maxVideoBitrate)
                .setMaxAudioBitrate(maxAudioBitrate)
                .setExceedVideoConstraintsIfNecessary(exceedVideoConstraints)
                .setAllowVideoNonSeamlessAdaptiveness(allowNonSeamlessAdaptiveness)
                .setAllowVideoMixedMimeTypeAdaptiveness(allowMixedMimeTypes)
                .setAllowVideoMixedDecoderSupportAdaptiveness(allowMixedDecoderSupport)
                .setPreferredVideoMimeTypes(preferredVideoMimeTypes.toArray(new String[0]));
    }
}
