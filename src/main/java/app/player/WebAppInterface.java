/*
 * Bridges a page's JavaScript to a native video player. The @JavascriptInterface methods are
 * called on the WebView's bridge thread, and most of them only queue a Runnable through runOnUi,
 * tagged with a small code that the Runnable switches on. Those Runnables read and write this
 * object's public fields, such as player, position, quality and videoFormat, so these fields are
 * state shared between page calls and UI-thread work. The constructor sets up a size-capped disk
 * cache and a caching data source factory, which buildMediaSource prefers. Replies reach the page
 * asynchronously through sendResult and sendError, and runOnUi drops all work once the activity is
 * finishing.
 */
package app.player;

import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.VideoSize;

import androidx.media3.datasource.DefaultHttpDataSource;

import androidx.media3.datasource.cache.CacheDataSource;

import androidx.media3.exoplayer.trackselection.MappingTrackSelector.MappedTrackInfo;

import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import androidx.media3.datasource.DefaultDataSource;

import androidx.media3.exoplayer.source.BundledExtractorsAdapter;

import androidx.media3.extractor.DefaultExtractorsFactory;

import playback.VideoPlayer;

import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;

import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector.SelectionOverride;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.media3.common.Format;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider;
import androidx.media3.exoplayer.source.ProgressiveMediaExtractor;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.ui.AspectRatioFrameLayout;

import com.Obvivia.myapplication.MainActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tasks.HideTask;

import tracks.VideoTrackSelector;

public final class WebAppInterface {
    /**
     * Copied from the config's updateIntervalMs.
     */
    public final long cacheSize;
    /**
     * Doubles the cache cap, adds a Buffer-Size request header in buildMediaSource, and adds 2K
     * and 4K to the quality options.
     */
    public final boolean supports4K;
    public String quality;
    // Whether the user's choice is AUTO; quality then holds the label of the size being played.
    public boolean autoQuality;
    public WebView webView;
    public final HideTask hideTask;
    public VideoPlayer player;
    public VideoTrackSelector trackSelector;
    /**
     * Bound to the main looper. getCurrentVideoInfo uses it to detect and reach the main thread,
     * and the stop command cancels hideTask on it.
     */
    public final Handler handler;
    /**
     * Position in milliseconds. Rewind and forward step from this value instead of asking the
     * player, then overwrite it with their clamped target.
     */
    public long position;
    /**
     * Null until set. While it is null, getCurrentVideoInfo leaves out width and height, and
     * sendVideoQualityInfo sends nothing.
     */
    public VideoSize videoFormat;
    public boolean ready;
    public final SimpleCache cache;
    /**
     * Null when cache setup failed, which makes buildMediaSource use an uncached source.
     */
    public final CacheDataSource.Factory mediaSourceFactory;
    public MainActivity activity;
    public int mode;
    /**
     * Created in the constructor; the stop command removes it from the player.
     */
    public PlayerListener holder;
    public AspectRatioFrameLayout videoView;

    public WebAppInterface(MainActivity activity, AspectRatioFrameLayout videoView, VideoPlayer videoPlayer, WebView webView, VideoTrackSelector trackSelector, PerformanceConfig performanceConfig) {
        this.mode = 0;
        this.handler = new Handler(Looper.getMainLooper());
        this.ready = false;
        this.quality = "AUTO";
        this.autoQuality = true;
        this.hideTask = new HideTask(this);
        this.activity = activity;
        this.player = videoPlayer;
        this.webView = webView;
        this.trackSelector = trackSelector;
        this.cacheSize = performanceConfig.updateIntervalMs;
        boolean fourK = performanceConfig.supports4K;
        this.supports4K = fourK;
        // Stays null if the SimpleCache constructor throws. If a later step throws, cache keeps
        // the instance but mediaSourceFactory is still null.
        SimpleCache simpleCache = null;
        CacheDataSource.Factory sourceFactory;
        try {
            File file = new File(this.activity.getCacheDir(), "exoplayer_cache");
            long cacheBytes = performanceConfig.cacheSizeBytes;
            // 4K playback gets twice the cache
            if (fourK) {
                cacheBytes *= 2;
            }
            // Media3 allows only one SimpleCache per folder at a time, so building a second bridge
            // while the first cache is unreleased throws here and ends in the catch.
            simpleCache = new SimpleCache(file, new LeastRecentlyUsedCacheEvictor(cacheBytes));
            DefaultHttpDataSource.Factory httpOptions = new DefaultHttpDataSource.Factory();
            httpOptions.setAllowCrossProtocolRedirects(true);
            httpOptions.setKeepPostFor302Redirects(true);
            CacheDataSource.Factory cachedMediaSourceFactory = new CacheDataSource.Factory();
            // Cache hits are read back from disk files. Misses go upstream through
            // DefaultDataSource, which handles http(s) with these redirect options as well as
            // local file, asset and content URIs.
            cachedMediaSourceFactory.setCacheReadDataSourceFactory(new FileDataSource.Factory());
            cachedMediaSourceFactory.setCache(simpleCache);
            cachedMediaSourceFactory.setUpstreamDataSourceFactory(new DefaultDataSource.Factory(this.activity, httpOptions));
            // After a cache read or write error, the rest of that request is served from upstream
            // instead of failing.
            cachedMediaSourceFactory.setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
            sourceFactory = cachedMediaSourceFactory;
            // Integer division truncates, so 209715200 bytes logs as 200 MB and 1572864 bytes logs
            // as 1 MB.
            Log.d("WebAppInterface", "Cache initialized with size: " + (cacheBytes / 1024 / 1024) + " MB");
        } catch (Exception e) {
            Log.e("WebAppInterface", "Failed to initialize cache", e);
            sourceFactory = null;
        }
        this.cache = simpleCache;
        this.mediaSourceFactory = sourceFactory;
        this.holder = new PlayerListener(1, this);
        // 0 is RESIZE_MODE_FIT, which fits the video inside the view and keeps its aspect ratio.
        videoView.setResizeMode(0);
        this.videoView = videoView;
        Log.d("WebAppInterface", "WebAppInterface initialized - 4K Support: " + this.supports4K);
    }

    /**
     * Sends the player's duration in whole seconds, plus its video size, to the page through
     * StartPlaybackRunnable on the UI thread. For example, 125900 ms becomes 125. Nothing is sent
     * when player is null.
     */
    public static void sendPositionUpdate(WebAppInterface webApp) {
        VideoPlayer videoPlayer = webApp.player;
        if (videoPlayer != null) {
            long seconds = videoPlayer.getDuration() / 1000;
            videoPlayer.verifyApplicationThread();
            webApp.runOnUi(new StartPlaybackRunnable(webApp, seconds, videoPlayer.getVideoSize()));
        }
    }

    // Returns the Location header of a redirect, or the given URL when there is none
    public static String resolveRedirect(String url) {
        // Blocks on network I/O up to the 5-second connect and read timeouts, so it must not run
        // on the main thread, where Android throws NetworkOnMainThreadException.
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            // With automatic following off, a 3xx response and its Location header stay visible.
            // Only one hop is read, so a chain of redirects returns just the first target.
            httpURLConnection.setInstanceFollowRedirects(false);
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setReadTimeout(5000);
            httpURLConnection.connect();
            String headerField = httpURLConnection.getHeaderField("Location");
            httpURLConnection.disconnect();
            if (headerField != null && !headerField.trim().isEmpty()) {
                return headerField;
            }
        } catch (Exception e) {
            // Any failure, such as a malformed URL or a timeout, falls through to return the input
            // unchanged.
            Log.d("WebAppInterface", "No redirect or error: " + e.getMessage());
        }
        return url;
    }

    @JavascriptInterface
    public void aspectRatio() {
        // These are 4:3, 16:9, 7:3 and 1:1, handed with code 7 to PlayerViewRunnable to run on the
        // UI thread.
        float[] ratios = {1.3333334f, 1.7777778f, 2.3333333f, 1.0f};
        runOnUi(new PlayerViewRunnable(this, ratios, 7));
    }

    public final ProgressiveMediaSource buildMediaSource(Uri uri) {
        DefaultExtractorsFactory extractorOptions = new DefaultExtractorsFactory();
        synchronized (extractorOptions) {
            // Lets seeking work in constant-bitrate files that have no seek index, by estimating
            // the byte offset from the bitrate.
            extractorOptions.setConstantBitrateSeekingEnabled(true);
        }
        DefaultHttpDataSource.Factory httpOptions = new DefaultHttpDataSource.Factory();
        httpOptions.setKeepPostFor302Redirects(true);
        httpOptions.setConnectTimeoutMs(15000);
        httpOptions.setReadTimeoutMs(15000);
        httpOptions.setAllowCrossProtocolRedirects(true);
        if (this.supports4K) {
            // 2097152 is 2 MiB, sent as a header on every HTTP request of this fallback factory.
            httpOptions.setDefaultRequestProperties(Collections.singletonMap("Buffer-Size", "2097152"));
        }
        // These timeouts and the header take effect only when mediaSourceFactory is null. The
        // cached path uses the constructor's HTTP factory, which sets neither.
        DefaultDataSource.Factory defaultDataSourceFactory = new DefaultDataSource.Factory(this.activity, httpOptions);
        CacheDataSource.Factory cachedMediaSourceFactory = this.mediaSourceFactory;
        // Every extractor this factory creates shares extractorOptions.
        ProgressiveMediaExtractor.Factory extractorFactory = playerId -> new BundledExtractorsAdapter(extractorOptions);
        DefaultDrmSessionManagerProvider drmProvider = new DefaultDrmSessionManagerProvider();
        DefaultLoadErrorHandlingPolicy loadPolicy = new DefaultLoadErrorHandlingPolicy();
        MediaItem mediaItem = MediaItem.fromUri(uri);
        // Prefer the cached source when the cache could be set up
        return cachedMediaSourceFactory != null ? new ProgressiveMediaSource.Factory(cachedMediaSourceFactory, extractorFactory, drmProvider, loadPolicy, 1048576).createMediaSource(mediaItem) : new ProgressiveMediaSource.Factory(defaultDataSourceFactory, extractorFactory, drmProvider, loadPolicy, 1048576).createMediaSource(mediaItem);
    }

    /**
     * Collects every audio format across all current track groups and replies asynchronously. It
     * sends a JSON array through sendResult, or calls sendError when the player is missing or a
     * read throws.
     */
    public final void listAudioTracks(String callbackId) {
        VideoPlayer videoPlayer = this.player;
        if (videoPlayer == null) {
            sendError(callbackId, "Player not available");
            return;
        }
        try {
            videoPlayer.verifyApplicationThread();
            // Reads the player's current track groups after that check, as the other reads of player state
            // do.
            TrackGroupArray trackGroupArray = videoPlayer.getCurrentTrackGroups();
            JSONArray jSONArray = new JSONArray();
            int audioIndex = 0;
            for (int groupIndex = 0; groupIndex < trackGroupArray.length; groupIndex++) {
                TrackGroup trackGroup = trackGroupArray.get(groupIndex);
                for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                    Format format = trackGroup.getFormat(trackIndex);
                    if (format.sampleMimeType != null && format.sampleMimeType.startsWith("audio/")) {
                        JSONObject jSONObject = new JSONObject();
                        // index counts from 0 across all audio tracks in every group, while the
                        // fallback label counts from 1. The third unlabelled audio track gets
                        // index 2 and label "Track 3".
                        int nextIndex = audioIndex + 1;
                        jSONObject.put("index", audioIndex);
                        String language = format.language;
                        if (language == null) {
                            language = "unknown";
                        }
                        jSONObject.put("language", language);
                        jSONObject.put("codec", format.sampleMimeType);
                        String label = format.label;
                        if (label == null) {
                            label = "Track " + nextIndex;
                        }
                        jSONObject.put("label", label);
                        jSONObject.put("bitrate", format.bitrate);
                        jSONArray.put(jSONObject);
                        audioIndex = nextIndex;
                    }
                }
            }
            sendResult(callbackId, jSONArray.toString());
        } catch (Exception e) {
            sendError(callbackId, "Error getting audio tracks: " + e.getMessage());
        }
    }

    /**
     * Describes the groups of the first text renderer (type 3) as a JSON array sent through
     * sendResult. Here index is the group index, the same number selectTrack expects.
     */
    public final void listSubtitleTracks(String callbackId) {
        if (this.player == null || this.trackSelector == null) {
            sendError(callbackId, "Player or track selector not available");
            return;
        }
        try {
            MappedTrackInfo mappedTrackInfo = this.trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo == null) {
                sendError(callbackId, "No tracks available");
                return;
            }
            int rendererIndex = 0;
            while (true) {
                // When no renderer is of text type, the loop ends here and neither sendResult nor
                // sendError is called.
                if (rendererIndex >= mappedTrackInfo.getRendererCount()) {
                    break;
                } else if (mappedTrackInfo.getRendererType(rendererIndex) == 3) {
                    TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex);
                    JSONArray jSONArray = new JSONArray();
                    for (int groupIndex = 0; groupIndex < trackGroupArray.length; groupIndex++) {
                        // Only format 0 of each group is read.
                        Format format = trackGroupArray.get(groupIndex).getFormat(0);
                        JSONObject jSONObject = new JSONObject();
                        jSONObject.put("index", groupIndex);
                        String language = format.language;
                        if (language == null) {
                            language = "unknown";
                        }
                        // The language is stored under the key "format", not "language".
                        jSONObject.put("format", language);
                        String label = format.label;
                        if (label == null) {
                            // Unlike the audio list, this fallback counts from 0, so group 0
                            // becomes "Subtitle 0".
                            label = "Subtitle " + groupIndex;
                        }
                        jSONObject.put("label", label);
                        String codec = format.sampleMimeType;
                        if (codec == null) {
                            codec = "unknown";
                        }
                        jSONObject.put("codec", codec);
                        jSONArray.put(jSONObject);
                    }
                    sendResult(callbackId, jSONArray.toString());
                    return;
                } else {
                    rendererIndex++;
                }
            }
        } catch (Exception e) {
            sendError(callbackId, "Error getting subtitle tracks: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public void exit() {
        // Once the activity is finishing, runOnUi drops any later command.
        this.activity.finish();
    }

    public final void runOnUi(Runnable runnable) {
        MainActivity mainActivity = this.activity;
        // Activity.runOnUiThread runs the Runnable at once when already on the UI thread and
        // otherwise posts it. Work requested after the activity starts finishing is dropped
        // without notice.
        if (mainActivity != null && !mainActivity.isFinishing()) {
            this.activity.runOnUiThread(runnable);
        }
    }

    @JavascriptInterface
    public void forward() {
        runOnUi(new PlayerCommand(this, 4));
    }

    public final void sendError(String callbackId, String message) {
        // Code 0 here and code 1 in sendResult are the only difference between an error reply and
        // a result reply.
        runOnUi(new ResultRunnable(this, callbackId, message, 0));
    }

    @JavascriptInterface
    public String getCurrentVideoInfo() {
        // The page calls in on its bridge thread; the player is read on its own (main) thread.
        if (Looper.myLooper() != this.handler.getLooper()) {
            // The task calls this method again on the main thread, where the looper check passes.
            // task.get blocks the bridge thread, with no timeout, until that run finishes.
            FutureTask<String> task = new FutureTask<>(this::getCurrentVideoInfo);
            this.handler.post(task);
            try {
                return task.get();
            } catch (Exception e) {
                Log.e("WebAppInterface", "Error getting video info", e);
                // Only interruption or a failure to run the task reaches here, because the
                // main-thread run catches its own exceptions.
                return "{}";
            }
        }
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("quality", this.quality);
            VideoSize videoSize = this.videoFormat;
            if (videoSize != null) {
                jSONObject.put("width", videoSize.width);
                jSONObject.put("height", videoSize.height);
            }
            VideoPlayer videoPlayer = this.player;
            if (videoPlayer != null) {
                videoPlayer.verifyApplicationThread();
                Format format = videoPlayer.getVideoFormat();
                if (format != null) {
                    jSONObject.put("codec", format.sampleMimeType);
                    jSONObject.put("bitrate", format.bitrate);
                    jSONObject.put("frameRate", format.frameRate);
                }
            }
            jSONObject.put("supports4K", this.supports4K);
            return jSONObject.toString();
        } catch (Exception e) {
            Log.e("WebAppInterface", "Error getting video info", e);
            return "{}";
        }
    }

    @JavascriptInterface
    public String getVideoQualityOptions() {
        try {
            JSONArray jSONArray = new JSONArray();
            // The order is fixed: AUTO, 720p, 1080p, then 2K and 4K only when supports4K is set,
            // giving three or five entries.
            jSONArray.put("AUTO");
            jSONArray.put("720p");
            jSONArray.put("1080p");
            if (this.supports4K) {
                jSONArray.put("2K");
                jSONArray.put("4K");
            }
            return jSONArray.toString();
        } catch (Exception e) {
            return "[]";
        }
    }

    public final void sendResult(String callbackId, String result) {
        runOnUi(new ResultRunnable(this, callbackId, result, 1));
    }

    @JavascriptInterface
    public void hidePlayer() {
        // 6 has no case in PlayerCommand, so it takes the default branch that hides the video
        // view.
        runOnUi(new PlayerCommand(this, 6));
    }

    public final void sendVideoQualityInfo() {
        if (this.videoFormat != null) {
            try {
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("quality", this.quality);
                jSONObject.put("width", this.videoFormat.width);
                jSONObject.put("height", this.videoFormat.height);
                // bitrate is always sent as 0 here, while getCurrentVideoInfo reports the format's
                // own bitrate.
                jSONObject.put("bitrate", 0L);
                jSONObject.put("supports4K", this.supports4K);
                // Delivered through PlayerViewRunnable with code 8 on the UI thread.
                runOnUi(new PlayerViewRunnable(this, jSONObject, 8));
            } catch (JSONException e) {
                Log.e("WebAppInterface", "Error sending video quality info", e);
            }
        }
    }

    // Overrides the selection of the first renderer of the given type with track 0 of the given group
    public final void selectTrack(int rendererType, int groupIndex) {
        try {
            MappedTrackInfo mappedTrackInfo = this.trackSelector.getCurrentMappedTrackInfo();
            // Null before any media has been mapped, and then nothing changes.
            if (mappedTrackInfo != null) {
                for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
                    if (mappedTrackInfo.getRendererType(rendererIndex) == rendererType) {
                        TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex);
                        VideoTrackSelector selector = this.trackSelector;
                        DefaultTrackSelector.Parameters trackParameters;
                        // Parameters are read under the selector's lock. Building and setting a
                        // new set then makes the selector choose tracks again.
                        synchronized (selector.lock) {
                            trackParameters = selector.getParameters();
                        }
                        DefaultTrackSelector.Parameters.Builder trackParametersBuilder = trackParameters.buildUpon();
                        // A renderer disabled earlier is enabled again, because an override on a
                        // disabled renderer would have no effect.
                        if (trackParameters.getRendererDisabled(rendererIndex)) {
                            trackParametersBuilder.setRendererDisabled(rendererIndex, false);
                        }
                        // For example, setSubtitleTrack(2) overrides the text renderer with track
                        // 0 of group 2.
                        SelectionOverride selectionOverride = new SelectionOverride(groupIndex, 0);
                        trackParametersBuilder.setSelectionOverride(rendererIndex, trackGroupArray, selectionOverride);
                        selector.setParameters(trackParametersBuilder.build());
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Errors, including a null trackSelector, are only logged, and the page gets no reply.
            Log.e("WebAppInterface", "Error setting track selection", e);
        }
    }

    @JavascriptInterface
    public void pause() {
        runOnUi(new PlayerCommand(this, 5));
    }

    @JavascriptInterface
    public void play(String url) {
        Log.d("WebAppInterface", "Playing URL: " + url);
        // WebMessageRunnable code 2 carries the URL; postMessage uses 0 and setVideoQuality uses
        // 1.
        runOnUi(new WebMessageRunnable(this, url, 2));
    }

    @JavascriptInterface
    public void postMessage(String message) {
        runOnUi(new WebMessageRunnable(this, message, 0));
    }

    @JavascriptInterface
    public void reload() {
        runOnUi(new PlayerCommand(this, 0));
    }

    @JavascriptInterface
    public void rewind() {
        runOnUi(new PlayerCommand(this, 1));
    }

    @JavascriptInterface
    public void seekTo(long target) {
        runOnUi(new SeekRunnable(0, target, this));
    }

    @JavascriptInterface
    public void setAudioTrack(int trackIndex) {
        runOnUi(new TrackSelectionTask(this, trackIndex, 0));
    }

    @JavascriptInterface
    public void setSubtitleTrack(int trackIndex) {
        // Negative indexes are ignored, so -1 leaves any current text override in place.
        if (trackIndex >= 0) {
            runOnUi(new TrackSelectionTask(this, trackIndex, 1));
        }
    }

    @JavascriptInterface
    public void setVideoQuality(String quality) {
        Log.d("WebAppInterface", "Setting video quality to: " + quality);
        // These fields are set on the bridge thread before the UI work is queued. The AUTO match
        // is exact and case-sensitive, so "auto" sets autoQuality to false.
        this.quality = quality;
        this.autoQuality = "AUTO".equals(quality);
        runOnUi(new WebMessageRunnable(this, quality, 1));
    }

    @JavascriptInterface
    public void showPlayer() {
        runOnUi(new PlayerCommand(this, 3));
    }

    @JavascriptInterface
    public void startFrom(String url, long start) {
        // start is passed on unchanged, with code 0, to the same StartPlaybackRunnable class that
        // sendPositionUpdate builds with other arguments.
        runOnUi(new StartPlaybackRunnable(this, url, start, 0));
    }

    @JavascriptInterface
    public void stop() {
        // Action 2 stops the player, removes holder from it and cancels the pending hideTask.
        runOnUi(new PlayerCommand(this, 2));
    }
}
