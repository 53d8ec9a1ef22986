package app.player;

import I.S_2;
import I.b0_2;
import I.z_2;

import K0.w_2;

import L.v_2;

import M.s;

import O.o_2;
import O.r_2;

import G.a_2;

import B0.k_2;

import e0.l_2;

import Q.C_2;

import X.B_2;
import X.J_2;

import Z.h_2;
import Z.j_2;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.media3.ui.AspectRatioFrameLayout;

import com.Obvivia.myapplication.MainActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VideoWebInterface {
    public final long cacheSize;
    public final boolean supports4K;
    public String quality;
    public WebView webView;
    public final C.b_2 hideTask;
    public C_2 player;
    public Z.q_2 trackSelector;
    public final Handler handler;
    public long position;
    public b0_2 videoFormat;
    public boolean ready;
    public final r_2 cache;
    public final v_2 mediaSourceFactory;
    public MainActivity activity;
    public int mode;
    public PlayerListener holder;
    public AspectRatioFrameLayout videoView;

    public VideoWebInterface(MainActivity activity, AspectRatioFrameLayout videoView, C_2 videoPlayer, WebView webView, Z.q_2 trackSelector, PerformanceConfig performanceConfig) {
        this.mode = 0;
        this.handler = new Handler(Looper.getMainLooper());
        this.ready = false;
        this.quality = "AUTO";
        this.hideTask = new C.b_2(4, this);
        this.activity = activity;
        this.player = videoPlayer;
        this.webView = webView;
        this.trackSelector = trackSelector;
        // The field named cacheSize takes the update interval from the config, not the cache size.
        this.cacheSize = performanceConfig.updateIntervalMs;
        boolean fourK = performanceConfig.fourKSupported;
        this.supports4K = fourK;
        r_2 simpleCache = null;
        v_2 sourceFactory;
        // If the cache or the cached factory fails to build, mediaSourceFactory stays null and
        // buildMediaSource falls back to a plain source.
        try {
            File file = new File(this.activity.getCacheDir(), "exoplayer_cache");
            long cacheBytes = performanceConfig.cacheSizeBytes;
            // 4K playback gets twice the cache
            if (fourK) {
                cacheBytes *= 2;
            }
            simpleCache = new r_2(file, new o_2(cacheBytes));
            w_2 httpOptions = new w_2();
            httpOptions.g = true;
            httpOptions.h = true;
            v_2 cachedMediaSourceFactory = new v_2();
            cachedMediaSourceFactory.g = new N.p_2();
            cachedMediaSourceFactory.f = simpleCache;
            cachedMediaSourceFactory.h = new a_2(this.activity, httpOptions);
            cachedMediaSourceFactory.e = 2;
            sourceFactory = cachedMediaSourceFactory;
            // For example 104857600 bytes logs 100 MB, or 200 MB when 4K doubles it.
            Log.d("WebAppInterface", "Cache initialized with size: " + (cacheBytes / 1024 / 1024) + " MB");
        } catch (Exception e) {
            Log.e("WebAppInterface", "Failed to initialize cache", e);
            sourceFactory = null;
        }
        this.cache = simpleCache;
        this.mediaSourceFactory = sourceFactory;
        // Kept as a field so stop can pass the same listener to the player.
        this.holder = new PlayerListener(1, this);
        videoView.setResizeMode(0);
        this.videoView = videoView;
        Log.d("WebAppInterface", "WebAppInterface initialized - 4K Support: " + this.supports4K);
    }

    public static void sendPositionUpdate(VideoWebInterface videoWebInterface) {
        C_2 videoPlayer = videoWebInterface.player;
        if (videoPlayer != null) {
            // The duration is sent in whole seconds, so 125900 ms becomes 125.
            long seconds = videoPlayer.r() / 1000;
            C_2 currentPlayer = videoWebInterface.player;
            currentPlayer.K();
            videoWebInterface.runOnUi(new StartPlaybackRunnable(videoWebInterface, seconds, currentPlayer.X_3));
        }
    }

    // Returns the Location header of a redirect, or the given URL when there is none
    public static String resolveRedirect(String url) {
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so the Location header of the first reply can be read.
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
            Log.d("WebAppInterface", "No redirect or error: " + e.getMessage());
        }
        return url;
    }

    @JavascriptInterface
    public void aspectRatio() {
        // These are 4:3, 16:9, 7:3 and 1:1.
        float[] ratios = {1.3333334f, 1.7777778f, 2.3333333f, 1.0f};
        runOnUi(new L.p_2(this, ratios, 7));
    }

    public final B_2 buildMediaSource(Uri uri) {
        l_2 extractorOptions = new l_2();
        // The flag is set while holding the options' own lock.
        synchronized (extractorOptions) {
            extractorOptions.a = true;
        }
        extractorOptions.b();
        extractorOptions.c();
        w_2 httpOptions = new w_2();
        httpOptions.h = true;
        httpOptions.e = 15000;
        httpOptions.f = 15000;
        httpOptions.g = true;
        if (this.supports4K) {
            // Only for 4K is the extra request header of 2097152 bytes (2 MB) sent.
            httpOptions.e(Collections.singletonMap("Buffer-Size", "2097152"));
        }
        a_2 defaultDataSourceFactory = new a_2(this.activity, httpOptions);
        v_2 cachedMediaSourceFactory = this.mediaSourceFactory;
        k_2 extractorTask = new k_2(16, extractorOptions);
        new C.i_2(14);
        B0.b_2 loadPolicy = new B0.b_2(28);
        z_2 mediaItem = z_2.a(uri);
        // Prefer the cached source when the cache could be set up
        return cachedMediaSourceFactory != null ? new B_2(mediaItem, cachedMediaSourceFactory, extractorTask, loadPolicy, 1048576) : new B_2(mediaItem, defaultDataSourceFactory, extractorTask, loadPolicy, 1048576);
    }

    public final void listAudioTracks(String callbackId) {
        C_2 videoPlayer = this.player;
        if (videoPlayer == null) {
            sendError(callbackId, "Player not available");
            return;
        }
        try {
            videoPlayer.K();
            // Reads the player's current track groups after K, as the other reads of player state
            // do.
            J_2 trackGroupArray = videoPlayer.Z.h;
            JSONArray jSONArray = new JSONArray();
            // The index counts audio tracks only, across all groups, so it differs from group or
            // track positions; labels are numbered from 1.
            int audioIndex = 0;
            for (int groupIndex = 0; groupIndex < trackGroupArray.a; groupIndex++) {
                S_2 trackGroup = trackGroupArray.a(groupIndex);
                for (int trackIndex = 0; trackIndex < trackGroup.a; trackIndex++) {
                    I.q_2 format = trackGroup.d[trackIndex];
                    // Tracks with no MIME type or a non-audio one are skipped.
                    if (format.n != null && format.n.startsWith("audio/")) {
                        JSONObject jSONObject = new JSONObject();
                        int nextIndex = audioIndex + 1;
                        jSONObject.put("index", audioIndex);
                        String language = format.d;
                        if (language == null) {
                            language = "unknown";
                        }
                        jSONObject.put("language", language);
                        jSONObject.put("codec", format.n);
                        String label = format.b;
                        if (label == null) {
                            label = "Track " + nextIndex;
                        }
                        jSONObject.put("label", label);
                        jSONObject.put("bitrate", format.j);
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

    public final void listSubtitleTracks(String callbackId) {
        if (this.player == null || this.trackSelector == null) {
            sendError(callbackId, "Player or track selector not available");
            return;
        }
        try {
            s mappedTrackInfo = this.trackSelector.c;
            if (mappedTrackInfo == null) {
                sendError(callbackId, "No tracks available");
                return;
            }
            int rendererIndex = 0;
            while (true) {
                // If no text renderer exists the loop ends with no reply sent to the callback.
                if (rendererIndex >= mappedTrackInfo.a) {
                    break;
                } else if (((int[]) mappedTrackInfo.b)[rendererIndex] == 3) {
                    J_2 trackGroupArray = ((J_2[]) mappedTrackInfo.c_3)[rendererIndex];
                    JSONArray jSONArray = new JSONArray();
                    for (int groupIndex = 0; groupIndex < trackGroupArray.a; groupIndex++) {
                        // Only the first format of each group is described, and the index is the
                        // group index that selectTrack expects.
                        I.q_2 format = trackGroupArray.a(groupIndex).d[0];
                        JSONObject jSONObject = new JSONObject();
                        jSONObject.put("index", groupIndex);
                        String language = format.d;
                        if (language == null) {
                            language = "unknown";
                        }
                        // The language is stored under the key format.
                        jSONObject.put("format", language);
                        String label = format.b;
                        if (label == null) {
                            label = "Subtitle " + groupIndex;
                        }
                        jSONObject.put("label", label);
                        String codec = format.n;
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
        this.activity.finish();
    }

    public final void runOnUi(Runnable runnable) {
        MainActivity mainActivity = this.activity;
        // Work is dropped once the activity is gone or finishing, so late page calls do nothing.
        if (mainActivity != null && !mainActivity.isFinishing()) {
            this.activity.runOnUiThread(runnable);
        }
    }

    @JavascriptInterface
    public void forward() {
        runOnUi(new PlayerCommand(this, 4));
    }

    public final void sendError(String callbackId, String message) {
        runOnUi(new ResultRunnable(this, callbackId, message, 0));
    }

    @JavascriptInterface
    public String getCurrentVideoInfo() {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("quality", this.quality);
            b0_2 videoSize = this.videoFormat;
            if (videoSize != null) {
                jSONObject.put("width", videoSize.a);
                jSONObject.put("height", this.videoFormat.b);
            }
            C_2 videoPlayer = this.player;
            if (videoPlayer != null) {
                videoPlayer.K();
                I.q_2 format = videoPlayer.J;
                if (format != null) {
                    jSONObject.put("codec", format.n);
                    jSONObject.put("bitrate", format.j);
                    jSONObject.put("frameRate", format.w);
                }
            }
            jSONObject.put("supports4K", this.supports4K);
            return jSONObject.toString();
        } catch (Exception e) {
            Log.e("WebAppInterface", "Error getting video info", e);
            // Any failure gives an empty object, so the page always gets valid JSON.
            return "{}";
        }
    }

    @JavascriptInterface
    public String getVideoQualityOptions() {
        try {
            JSONArray jSONArray = new JSONArray();
            jSONArray.put("AUTO");
            jSONArray.put("720p");
            jSONArray.put("1080p");
            // 2K and 4K are offered only when the device supports 4K.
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
        runOnUi(new PlayerCommand(this, 6));
    }

    public final void sendVideoQualityInfo() {
        if (this.videoFormat != null) {
            try {
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("quality", this.quality);
                jSONObject.put("width", this.videoFormat.a);
                jSONObject.put("height", this.videoFormat.b);
                // Bitrate is always reported as 0 here.
                jSONObject.put("bitrate", 0L);
                jSONObject.put("supports4K", this.supports4K);
                runOnUi(new L.p_2(this, jSONObject, 8));
            } catch (JSONException e) {
                Log.e("WebAppInterface", "Error sending video quality info", e);
            }
        }
    }

    // Overrides the selection of the first renderer of the given type with track 0 of the given group
    public final void selectTrack(int rendererType, int groupIndex) {
        try {
            s mappedTrackInfo = this.trackSelector.c;
            if (mappedTrackInfo != null) {
                for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.a; rendererIndex++) {
                    if (((int[]) mappedTrackInfo.b)[rendererIndex] == rendererType) {
                        J_2 trackGroupArray = ((J_2[]) mappedTrackInfo.c_3)[rendererIndex];
                        Z.q_2 currentSelector = this.trackSelector;
                        Z.i_2 trackParameters = null;
                        // Reads the current parameters under the selector's lock so a builder
                        // starts from a consistent copy.
                        synchronized (currentSelector.d) {
                            trackParameters = currentSelector.h;
                        }
                        h_2 trackParametersBuilder = new h_2(trackParameters);
                        SparseBooleanArray sparseBooleanArray = trackParametersBuilder.C;
                        if (sparseBooleanArray.get(rendererIndex)) {
                            // Clears any disabled flag on this renderer, so the override can take
                            // effect.
                            sparseBooleanArray.delete(rendererIndex);
                        }
                        j_2 selectionOverride = new j_2(new int[]{0}, groupIndex);
                        SparseArray sparseArray = trackParametersBuilder.B;
                        Map map = (Map) sparseArray.get(rendererIndex);
                        if (map == null) {
                            map = new HashMap();
                            sparseArray.put(rendererIndex, map);
                        }
                        // The map is written only when the override is new or different.
                        if (!map.containsKey(trackGroupArray) || !Objects.equals(map.get(trackGroupArray), selectionOverride)) {
                            map.put(trackGroupArray, selectionOverride);
                        }
                        Z.q_2 targetSelector = this.trackSelector;
                        // The new parameters take effect only when passed back to the selector.
                        targetSelector.k(new Z.i_2(trackParametersBuilder));
                        return;
                    }
                }
            }
        } catch (Exception e) {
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
        // Negative indexes are ignored rather than sent on.
        if (trackIndex >= 0) {
            runOnUi(new TrackSelectionTask(this, trackIndex, 1));
        }
    }

    @JavascriptInterface
    public void setVideoQuality(String quality) {
        Log.d("WebAppInterface", "Setting video quality to: " + quality);
        // The quality is stored at once, on the calling thread, so info read before the UI task
        // runs already shows it.
        this.quality = quality;
        runOnUi(new WebMessageRunnable(this, quality, 1));
    }

    @JavascriptInterface
    public void showPlayer() {
        runOnUi(new PlayerCommand(this, 3));
    }

    @JavascriptInterface
    public void startFrom(String url, long start) {
        runOnUi(new StartPlaybackRunnable(this, url, start, 0));
    }

    @JavascriptInterface
    public void stop() {
        runOnUi(new PlayerCommand(this, 2));
    }
}
