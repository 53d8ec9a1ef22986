// Stand-in (stubs/) for the outside player class the app was built against. Playback is handed on
// to a real media3 ExoPlayer built from the PlayerBuilder; the remaining members are the plain
// bookkeeping that MainActivity reads and writes while it sets up and releases the player.
package playback;

import analytics.EventSource;
import analytics.PlaybackAnalytics;
import bandwidth.BandwidthSource;
import bandwidth.BandwidthTracker;
import common.TaskHandler;
import tracks.VideoTrackSelector;
import video.SurfaceVideoView;

import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.PlayerMessage;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;

import java.util.concurrent.CopyOnWriteArrayList;

public final class VideoPlayer extends BasePlayer {
    public final ExoPlayer exoPlayer;
    public final VideoTrackSelector trackSelection;
    public final Listeners listeners = new Listeners();
    public final InternalPlayer internalPlayer = new InternalPlayer();
    public final NoisyReceiver noisyReceiver = new NoisyReceiver();
    public final FocusManager focusManager = new FocusManager();
    public final VideoListener surfaceListener = new VideoListener(this);
    public final EventSource eventSource = new EventSource();
    public final TaskHandler playbackHandler;
    public final PlaybackAnalytics analytics;
    public final BandwidthSource bandwidthSource;
    public PlayerMessage.Target frameListener;
    public PlayerState playbackState = new PlayerState();
    public int videoScalingMode;
    public SurfaceHolder surfaceHolder;
    public boolean holderIsVideoOutput;
    public SurfaceVideoView sphericalView;
    public Surface ownedSurface;
    public Object videoOutput;
    public Size surfaceSize = new Size(0, 0);

    public VideoPlayer(PlayerBuilder builder) {
        PlayerOptions options = builder.renderersFactory;
        options.setExtensionRendererMode(options.extensionRendererMode);
        options.setEnableDecoderFallback(options.enableDecoderFallback);
        trackSelection = (VideoTrackSelector) builder.trackSelectorSupplier.get();
        exoPlayer = new ExoPlayer.Builder(builder.context, options)
                .setTrackSelector(trackSelection)
                .setLoadControl((LoadControl) builder.loadControlSupplier.get())
                .build();
        playbackHandler = new TaskHandler(exoPlayer.getApplicationLooper());
        analytics = new PlaybackAnalytics(playbackHandler);
        bandwidthSource = new BandwidthTracker(analytics);
    }

    public void verifyApplicationThread() {
        if (Looper.myLooper() != exoPlayer.getApplicationLooper()) {
            throw new IllegalStateException("Player is accessed on the wrong thread");
        }
    }

    /** Sends a message of the given type and payload to every renderer of the given track type. */
    public void sendRendererMessage(int trackType, int messageType, Object payload) {
        for (int i = 0; i < exoPlayer.getRendererCount(); i++) {
            if (exoPlayer.getRendererType(i) == trackType) {
                exoPlayer.createMessage(exoPlayer.getRenderer(i)).setType(messageType).setPayload(payload).send();
            }
        }
    }

    public SurfaceBinding createMessage(PlayerMessage.Target target) {
        return new SurfaceBinding(exoPlayer, target);
    }

    public void setVideoSurface(Surface surface) {
        videoOutput = surface;
        exoPlayer.setVideoSurface(surface);
    }

    public void setVideoSize(int width, int height) {
        surfaceSize = new Size(width, height);
    }

    public void removeSurfaceCallbacks() {
        if (sphericalView != null) {
            sphericalView.listeners.remove(surfaceListener);
            sphericalView = null;
        }
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(surfaceListener);
            surfaceHolder = null;
        }
    }

    public void removeListener(Player.Listener listener) {
        listeners.remove(listener);
    }

    public void stop() {
        exoPlayer.stop();
    }

    public void prepare() {
        exoPlayer.prepare();
    }

    public void setMediaSource(MediaSource mediaSource) {
        exoPlayer.setMediaSource(mediaSource);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        exoPlayer.setPlayWhenReady(playWhenReady);
    }

    @Override
    public void seekTo(long positionMs) {
        exoPlayer.seekTo(positionMs);
    }

    public long getCurrentPosition() {
        return exoPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return exoPlayer.getDuration();
    }

    public VideoSize getVideoSize() {
        return exoPlayer.getVideoSize();
    }

    public Format getVideoFormat() {
        return exoPlayer.getVideoFormat();
    }

    public TrackGroupArray getCurrentTrackGroups() {
        return exoPlayer.getCurrentTrackGroups();
    }

    /** The player's listeners: each is registered on the ExoPlayer and kept here for sendEvent. */
    public final class Listeners {
        private final CopyOnWriteArrayList<Player.Listener> list = new CopyOnWriteArrayList<>();

        public void add(Player.Listener listener) {
            list.add(listener);
            exoPlayer.addListener(listener);
        }

        void remove(Player.Listener listener) {
            list.remove(listener);
            exoPlayer.removeListener(listener);
        }

        public void sendEvent(int eventFlag, ListenerSet.Event<Player.Listener> event) {
            for (Player.Listener listener : list) {
                event.invoke(listener);
            }
        }

        public void release() {
            for (Player.Listener listener : list) {
                remove(listener);
            }
        }
    }

    public final class InternalPlayer {
        /** Releases the ExoPlayer; true once it is released. */
        public boolean release() {
            exoPlayer.release();
            return true;
        }
    }

    public final class NoisyReceiver {
        public void unregister() {
            exoPlayer.setHandleAudioBecomingNoisy(false);
        }
    }
}
