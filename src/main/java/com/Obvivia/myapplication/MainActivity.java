/*
 * Builds a full-screen activity in which a web page loaded in a WebView drives a native video
 * player through a JavaScript bridge. onCreate tunes the window and thread and configures the
 * WebView. It then picks buffer and track limits, either fixed 4K values or values derived from
 * the device's quality tier. After that it builds the player, attaches the video surface and
 * exposes a WebAppInterface to the page. The public fields created in onCreate are shared with the
 * lifecycle callbacks. onPause only pauses, onDestroy releases the interface, then the player,
 * then the WebView, and onTrimMemory lowers quality and empties the interface's cache.
 */
package com.Obvivia.myapplication;

import callbacks.PlayerEvent;
import callbacks.Provider;
import callbacks.SelectionFactory;

import info.SessionInfo;

import common.AppLog;
import androidx.media3.common.util.Util;
import common.TaskHandler;

import playback.BufferPolicy;
import playback.FocusManager;
import playback.PlayerBuilder;
import playback.PlayerOptions;
import playback.PlayerState;
import playback.SurfaceBinding;
import playback.VideoListener;
import playback.VideoPlayer;

import app.player.BufferConfig;
import app.player.JsRunnable;
import app.player.KeyForwarder;
import app.player.MemoryCheckingWebClient;
import app.player.PerformanceConfig;
import app.player.PlayerListener;
import app.player.QualityTier;
import app.player.ResolutionLimits;
import app.player.WebAppInterface;

import tracks.TrackParameters;
import tracks.TrackParametersBuilder;
import tracks.VideoTrackSelector;

import bandwidth.BandwidthSource;
import bandwidth.BandwidthTracker;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import bandwidth.ListenerEntry;

import video.SurfaceVideoView;

import androidx.media3.common.C;
import androidx.media3.datasource.cache.SimpleCache;

import analytics.AnalyticsTask;
import analytics.PlaybackAnalytics;

import defaults.StaticDefaults;

import com.google.common.collect.ImmutableList;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import optimizer.ExoPlayerOptimizer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.media3.ui.AspectRatioFrameLayout;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every field is filled in onCreate and read or nulled by the lifecycle callbacks, so each
 * callback null-checks it before use.
 */
public class MainActivity extends Activity {
    /**
     * Passed as the first constructor argument to both PlayerListener and JsRunnable.
     */
    public static final int DEFAULT_VALUE = 0;

    public WebView webView;
    public WebAppInterface webAppInterface;
    public VideoPlayer player;
    public VideoTrackSelector trackSelector;
    public PerformanceConfig deviceProfile;
    /**
     * Read only in onTrimMemory, where true forces a switch to 1080p on any heavy trim, whatever
     * the current quality.
     */
    public boolean reduceVideoQuality = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // All window and thread tuning sits in one try, so any failure is only logged and onCreate
        // still reaches setContentView and the player setup.
        try {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Runtime.getRuntime().gc();
            // This inner try keeps a refused priority change from jumping to the outer catch,
            // which would skip the rest of the window tuning.
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
            } catch (Exception e) {
                Log.w("PerformanceOptimizer", "Could not set thread priority", e);
            }
            getWindow().setStatusBarColor(Color.BLACK);
            getWindow().setNavigationBarColor(Color.BLACK);
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            // screenBrightness is a fraction from 0 to 1 of full brightness, so 0.8f requests 80
            // percent for this window only.
            layoutParams.screenBrightness = 0.8f;
            getWindow().setAttributes(layoutParams);
            View decorView = getWindow().getDecorView();
            // The immersive sticky and fullscreen flags hide the bars, while the layout flags lay
            // the content out as if the bars were already gone, so the layout does not jump when
            // they reappear.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
            ExoPlayerOptimizer.enableHardwareAcceleration(this);
            ExoPlayerOptimizer.enableSustainedPerformance(this);
            // On 4K-capable devices the priority raise is repeated and memory is collected twice,
            // with finalization between the two collections.
            if (ExoPlayerOptimizer.supports4K(this)) {
                Log.d("PerformanceOptimizer", "Applying 4K optimizations");
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
                System.gc();
                System.runFinalization();
                System.gc();
            }
            Log.d("PerformanceOptimizer", "Device optimization completed successfully");
            ExoPlayerOptimizer.logMemoryStatus(this);
        } catch (Exception e) {
            Log.e("PerformanceOptimizer", "Error optimizing device", e);
        }

        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws; the window flag
        // tweaks above happen before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        webView = (WebView) findViewById(R.id.webview);
        webView.setBackgroundColor(getResources().getColor(R.color.button_background));
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the page to reach the AndroidInterface object added near the
        // end of onCreate.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        // Lets the page start media without a user tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 10; SM-G973F) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/92.0.4515.159 Mobile Safari/537.36");
        // Key events that reach the WebView are handed to KeyForwarder, which is given this
        // activity.
        webView.setOnKeyListener(new KeyForwarder(this));
        webView.setWebViewClient(new MemoryCheckingWebClient(this));
        webView.setWebChromeClient(new WebChromeClient());
        // loadUrl returns at once and the page loads later, so the rest of onCreate runs before
        // any page script.
        webView.loadUrl("https://webapp.example/player_android/index.html");

        // ═══════════════════════════════════════════════════════════════════
        // PROFIL DE PERFORMANCE
        // ═══════════════════════════════════════════════════════════════════
        deviceProfile = new PerformanceConfig(this);
        // Log du profil pour debug
        AppLog.info("MainActivity", deviceProfile.toString());

        // ═══════════════════════════════════════════════════════════════════
        // CONTRÔLE DU BUFFER
        // ═══════════════════════════════════════════════════════════════════
        BufferPolicy loadControl;
        // Computed once and reused for the track selector, so the buffer profile and the
        // resolution limits always follow the same branch.
        boolean is4kCapable = ExoPlayerOptimizer.supports4K(this);

        if (is4kCapable) {
            // ══════════════════════════════════════════════════════════════
            // PROFIL 4K ULTRA — valeurs fixes
            // ══════════════════════════════════════════════════════════════
            AppLog.checkState(true);
            // The fixed values go through the same ordering checks as the tier path: 2500 and 5000
            // are at least 0, 10000 covers both start thresholds, 60000 is at least 10000, and
            // 30000 is at least 0, so every check passes.
            BufferPolicy.checkAtLeast(2500, 0, "bufferForPlaybackMs", "0");
            BufferPolicy.checkAtLeast(5000, 0, "bufferForPlaybackAfterRebufferMs", "0");
            BufferPolicy.checkAtLeast(10000, 2500, "minBufferMs", "bufferForPlaybackMs");
            BufferPolicy.checkAtLeast(10000, 5000, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
            BufferPolicy.checkAtLeast(60000, 10000, "maxBufferMs", "minBufferMs");
            AppLog.checkState(true);
            BufferPolicy.checkAtLeast(30000, 0, "backBufferDurationMs", "0");
            AppLog.checkState(true);
            AppLog.checkState(true);
            // Arguments follow the order used in the tier path: min 10000 ms, max 60000 ms, 2500
            // ms to start, 5000 ms after a rebuffer, target bytes -1, no time priority, a 30000 ms
            // back buffer, and a keyframe-retained back buffer.
            loadControl = new BufferPolicy(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE), 10000, 60000, 2500, 5000, -1, false, 30000, true);
        } else {
            // ══════════════════════════════════════════════════════════════
            // PROFIL DYNAMIQUE — non-4K
            // On récupère le QualityTier depuis PerformanceConfig
            // ══════════════════════════════════════════════════════════════
            QualityTier tier = deviceProfile.tier;
            // The six buffer values are copied out of the tier's BufferConfig so that they can be
            // checked before the policy is built.
            BufferConfig bs = ExoPlayerOptimizer.createBufferConfig(tier);
            int minBufferMs = bs.minBufferMs;
            int maxBufferMs= bs.maxBufferMs;
            int bufferForPlaybackMs = bs.bufferForPlaybackMs;
            int bufferForPlaybackAfterRebufferMs = bs.bufferForPlaybackAfterRebufferMs;
            int backBufferDurationMs = bs.backBufferDurationMs;
            boolean retainBackBufferFromKeyframe = bs.retainBackBufferFromKeyframe;
            AppLog.checkState(true);
            // The tier values come from BufferConfig and are not fixed, so a tier whose settings
            // break the ordering fails here instead of reaching the player.
            BufferPolicy.checkAtLeast(bufferForPlaybackMs, 0, "bufferForPlaybackMs", "0");
            BufferPolicy.checkAtLeast(bufferForPlaybackAfterRebufferMs, 0, "bufferForPlaybackAfterRebufferMs", "0");
            // The minimum buffer must cover both start thresholds; for example, a tier giving a
            // 2000 ms minimum with a 2500 ms start threshold stops here.
            BufferPolicy.checkAtLeast(minBufferMs, bufferForPlaybackMs, "minBufferMs", "bufferForPlaybackMs");
            BufferPolicy.checkAtLeast(minBufferMs, bufferForPlaybackAfterRebufferMs, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
            BufferPolicy.checkAtLeast(maxBufferMs, minBufferMs, "maxBufferMs", "minBufferMs");
            AppLog.checkState(true);
            BufferPolicy.checkAtLeast(backBufferDurationMs, 0, "backBufferDurationMs", "0");
            // Only the LOW tier prefers time thresholds over size thresholds.
            boolean prioritizeTimeOverSizeThresholds = tier == QualityTier.LOW;
            AppLog.checkState(true);
            int targetBufferBytes;
            // ULTRA and HIGH get a fixed target of 100 × 1024 × 1024 = 104,857,600 bytes; all
            // other tiers pass -1, as the 4K path does.
            if (tier == QualityTier.ULTRA || tier == QualityTier.HIGH) {
                AppLog.checkState(true);
                targetBufferBytes = 100 * 1024 * 1024;
            } else {
                targetBufferBytes = -1;
            }
            AppLog.checkState(true);
            loadControl = new BufferPolicy(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE), minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs, targetBufferBytes, prioritizeTimeOverSizeThresholds, backBufferDurationMs, retainBackBufferFromKeyframe);
        }

        PlayerOptions renderersFactory = new PlayerOptions(this);
        // enableDecoderFallback is switched on together with the renderer mode before the options
        // reach PlayerBuilder.
        renderersFactory.extensionRendererMode = 2;
        renderersFactory.enableDecoderFallback = true;

        // ═══════════════════════════════════════════════════════════════════
        // TRACK SELECTOR
        // ═══════════════════════════════════════════════════════════════════
        trackSelector = new VideoTrackSelector(this, new SelectionFactory(27));

        if (is4kCapable) {
            // ── Chemin 4K ────────────────────────────────────────────────
            TrackParameters currentParameters;
            // The current parameters are read under the selector's own lock so the 4K builder
            // starts from one consistent snapshot, which setParameters then replaces whole.
            synchronized (trackSelector.lock) {
                currentParameters = trackSelector.parameters;
            }
            TrackParametersBuilder builder = new TrackParametersBuilder(currentParameters);
            // The 4K window runs from 1920×1080 up to 3840×2160, with 50,000,000 bit/s for video
            // and 384,000 bit/s for audio.
            builder.maxVideoWidth = 3840;
            builder.maxVideoHeight = 2160;
            builder.minVideoWidth = 1920;
            builder.minVideoHeight = 1080;
            builder.maxVideoBitrate = 50000000;
            builder.maxAudioBitrate = 384000;
            builder.exceedVideoConstraints = true;
            builder.allowNonSeamlessAdaptiveness = true;
            builder.allowMixedMimeTypes = true;
            builder.allowMixedDecoderSupport = true;
            // Only HEVC is listed as a preferred video MIME type.
            builder.preferredVideoMimeTypes = ImmutableList.copyOf(new String[]{"video/hevc"});
            trackSelector.setParameters(new TrackParameters(builder));
            AppLog.info("MainActivity", "TrackSelector configuré pour 4K");
        } else {
            // ── Chemin dynamique — résolution adaptée au tier ────────────
            ResolutionLimits limits = ExoPlayerOptimizer.createResolutionLimits(deviceProfile.tier);
            // The tier path takes its size and bitrate caps from ResolutionLimits and, unlike the
            // 4K path, sets no minimum size and no preferred MIME type.
            TrackParametersBuilder builder = trackSelector.newParametersBuilder();
            builder.maxVideoWidth = limits.width;
            builder.maxVideoHeight = limits.height;
            builder.maxVideoBitrate = limits.videoBitrate;
            builder.maxAudioBitrate = limits.audioBitrate;
            builder.exceedVideoConstraints = true;
            builder.allowNonSeamlessAdaptiveness = true;
            builder.allowMixedMimeTypes = true;
            builder.allowMixedDecoderSupport = true;
            trackSelector.updateParameters(new TrackParameters(builder));
        }

        // Construction du lecteur, loadControl injecté
        PlayerBuilder playerBuilder = new PlayerBuilder(this, renderersFactory);
        VideoTrackSelector selector = trackSelector;
        // Each supplier assignment is guarded by buildCalled being false; setting it to true
        // before constructing the player stops the builder from being reused afterwards.
        AppLog.checkState(!playerBuilder.buildCalled);
        playerBuilder.trackSelectorSupplier = new Provider(4, selector);
        AppLog.checkState(!playerBuilder.buildCalled);
        playerBuilder.loadControlSupplier = new Provider(3, loadControl);
        AppLog.checkState(!playerBuilder.buildCalled);
        AppLog.checkState(!playerBuilder.buildCalled);
        AppLog.checkState(!playerBuilder.buildCalled);
        playerBuilder.buildCalled = true;
        int sdkInt = Util.SDK_INT;
        // The player is built from the builder that now holds the track selector and the load
        // control chosen above.
        player = new VideoPlayer(playerBuilder);
        // The thread check is repeated before the player's fields are touched, so a call from
        // another thread fails before any state changes.
        player.verifyApplicationThread();
        player.videoScalingMode = 2;
        player.sendRendererMessage(2, 4, 2);
        player.verifyApplicationThread();
        // The listener also holds this activity.
        player.listeners.add(new PlayerListener(DEFAULT_VALUE, this));

        // Rattachement de la surface vidéo au lecteur
        SurfaceView surfaceView = findViewById(R.id.videosurface);
        player.verifyApplicationThread();
        VideoListener surfaceListener = player.surfaceListener;
        // The output is attached in one of three ways: through a SurfaceVideoView's own surface,
        // through a plain SurfaceView's holder, or cleared when there is no view or holder.
        if (surfaceView instanceof SurfaceVideoView) {
            player.removeSurfaceCallbacks();
            player.sphericalView = (SurfaceVideoView) surfaceView;
            // type and payload are set before send because each setter is guarded by the message
            // not yet being sent; setting them after send would fail that check.
            SurfaceBinding videoView = player.createMessage(player.frameListener);
            AppLog.checkState(!videoView.sent);
            videoView.type = 10000;
            SurfaceVideoView surfaceVideoView2 = player.sphericalView;
            AppLog.checkState(!videoView.sent);
            videoView.payload = surfaceVideoView2;
            videoView.send();
            player.sphericalView.listeners.add(surfaceListener);
            // Here the video surface comes from the view itself, so holderIsVideoOutput is false
            // and the holder callback only tracks size.
            player.setVideoSurface(player.sphericalView.getVideoSurface());
            SurfaceHolder wrappedHolder = surfaceView.getHolder();
            player.holderIsVideoOutput = false;
            player.surfaceHolder = wrappedHolder;
            wrappedHolder.addCallback(player.surfaceListener);
            Surface surface = player.surfaceHolder.getSurface();
            // If the surface already exists its frame gives the size; otherwise the size stays 0×0
            // until the registered callback reports it.
            if (surface != null && surface.isValid()) {
                Rect surfaceFrame = player.surfaceHolder.getSurfaceFrame();
                player.setVideoSize(surfaceFrame.width(), surfaceFrame.height());
            } else {
                player.setVideoSize(0, 0);
            }
        } else {
            // A missing view and a view without a holder take the same path below.
            SurfaceHolder holder = surfaceView == null ? null : surfaceView.getHolder();
            player.verifyApplicationThread();
            // With no holder, any previous surface callbacks are removed and the output and size
            // are cleared.
            if (holder == null) {
                player.verifyApplicationThread();
                player.removeSurfaceCallbacks();
                player.setVideoSurface(null);
                player.setVideoSize(0, 0);
            } else {
                player.removeSurfaceCallbacks();
                // In this path the holder's own surface is the video output.
                player.holderIsVideoOutput = true;
                player.surfaceHolder = holder;
                // The callback is added before the surface is read, so a surface created later
                // still reaches the player.
                holder.addCallback(surfaceListener);
                Surface surface = holder.getSurface();
                if (surface != null && surface.isValid()) {
                    player.setVideoSurface(surface);
                    Rect surfaceFrame = holder.getSurfaceFrame();
                    player.setVideoSize(surfaceFrame.width(), surfaceFrame.height());
                } else {
                    player.setVideoSurface(null);
                    player.setVideoSize(0, 0);
                }
            }
        }

        // The cast assumes the playerview layout element is an AspectRatioFrameLayout and throws
        // otherwise.
        webAppInterface = new WebAppInterface(this, (AspectRatioFrameLayout) findViewById(R.id.playerview), player, webView, trackSelector, deviceProfile);
        // The page reaches this object as window.AndroidInterface.
        webView.addJavascriptInterface(webAppInterface, "AndroidInterface");
        webView.requestFocus();
        ExoPlayerOptimizer.logMemoryStatus(this);

        if (ExoPlayerOptimizer.supports4K(this)) {
            AppLog.info("MainActivity", "Appareil compatible 4K");
        } else {
            AppLog.info("MainActivity", "Appareil non compatible 4K - limitation à 1080p");
        }
    }

    // ──────────────────────────────────────────────
    // LIFECYCLE
    // ──────────────────────────────────────────────
    @Override
    public final void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Pausing only clears playWhenReady; onResume does not set it again, so playback stays
        // paused until something else restarts it.
        if (player != null) player.setPlayWhenReady(false);
        if (webView != null) webView.onPause();
    }

    @Override
    public final void onDestroy() {
        // The interface is released first: its pending hide task is dropped, its listener is
        // detached, its cache is released, and its references are nulled so it no longer reaches
        // the activity or the player.
        if (webAppInterface != null) {
            // Libère les ressources de l'interface JavaScript
            webAppInterface.handler.removeCallbacks(webAppInterface.hideTask);
            VideoPlayer interfacePlayer = webAppInterface.player;
            if (interfacePlayer != null) {
                interfacePlayer.removeListener(webAppInterface.holder);
            }
            SimpleCache interfaceCache = webAppInterface.cache;
            if (interfaceCache != null) {
                try {
                    // A failing cache release is only logged, so the rest of the teardown still
                    // runs.
                    interfaceCache.release();
                } catch (Exception e) {
                    Log.e("WebAppInterface", "Error releasing cache", e);
                }
            }
            webAppInterface.activity = null;
            webAppInterface.webView = null;
            webAppInterface.player = null;
            webAppInterface.videoView = null;
            webAppInterface.trackSelector = null;
            webAppInterface.holder = null;
        }
        if (player != null) {
            // Libération complète du lecteur
            StringBuilder builder = new StringBuilder("Release ")
                    .append(Integer.toHexString(System.identityHashCode(player))).append(" [AndroidXMedia3/1.5.1] [")
                    .append(Util.DEVICE_DEBUG_INFO).append("] [");
            HashSet registeredModules = SessionInfo.registeredModules;
            String modulesString;
            // The module string is read under the SessionInfo class lock.
            synchronized (SessionInfo.class) {
                modulesString = SessionInfo.registeredModulesString;
            }
            AppLog.write("ExoPlayerImpl", builder.append(modulesString).append("]").toString());
            player.verifyApplicationThread();
            player.noisyReceiver.unregister();
            FocusManager focusManager = player.focusManager;
            // The focus listener is cleared before focus is abandoned and the focus state is
            // reset.
            focusManager.listener = null;
            focusManager.abandonFocus();
            focusManager.setState(0);
            // When the internal release reports false, an error event is sent now, while the
            // listener set is still live; after listeners.release it would reach nobody.
            if (!player.internalPlayer.release()) {
                player.listeners.sendEvent(10, new PlayerEvent(6));
            }
            player.listeners.release();
            // Passing null removes every pending callback and message on the playback handler.
            player.playbackHandler.handler.removeCallbacksAndMessages(null);
            BandwidthSource bandwidthSource = player.bandwidthSource;
            PlaybackAnalytics analytics = player.analytics;
            // The cast assumes the bandwidth source is a BandwidthTracker and throws
            // ClassCastException otherwise.
            CopyOnWriteArrayList bandwidthListeners = ((BandwidthTracker) bandwidthSource).eventDispatcher.listeners;
            // Iterating a CopyOnWriteArrayList walks a snapshot, so removing an entry inside the
            // loop does not throw, and every entry for the analytics listener is marked released.
            for (ListenerEntry entry : (CopyOnWriteArrayList<ListenerEntry>) bandwidthListeners) {
                if (entry.listener == analytics) {
                    entry.released = true;
                    bandwidthListeners.remove(entry);
                }
            }
            PlayerState currentState = player.playbackState;
            // While offload is sleeping, the stored position is refreshed to an estimate before
            // the state is reset.
            if (currentState.offloadSleeping) {
                player.playbackState = currentState.copyWithEstimatedPosition();
            }
            // The state is moved to playback state 1, its loading period is reset to the current
            // period, the buffered position is pulled back to the play position, and the total
            // buffered duration is set to 0.
            PlayerState idleState = player.playbackState.copyWithPlaybackState(1);
            player.playbackState = idleState;
            PlayerState resetState = idleState.copyWithLoadingPeriod(idleState.periodId);
            player.playbackState = resetState;
            resetState.bufferedPosition = resetState.position;
            player.playbackState.totalBufferedDuration = 0L;
            PlaybackAnalytics analyticsCollector = player.analytics;
            TaskHandler analyticsHandler = analyticsCollector.handler;
            AppLog.checkNotNull(analyticsHandler);
            // The analytics handler must be non-null; the final analytics task is posted to it
            // rather than run inline.
            analyticsHandler.post(new AnalyticsTask(0, analyticsCollector));
            player.trackSelection.release();
            player.removeSurfaceCallbacks();
            // Only a surface the player owns is released here, and the field is cleared so it
            // cannot be released twice.
            Surface surface = player.ownedSurface;
            if (surface != null) {
                surface.release();
                player.ownedSurface = null;
            }
            int releaseMarker = StaticDefaults.value;
            // Nulling the field lets the later null checks in onPause and onTrimMemory skip the
            // released player.
            player = null;
        }
        if (webView != null) {
            // Passing true also removes the WebView's disk cache files, not just its in-memory
            // cache.
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
        ExoPlayerOptimizer.reclaimMemory();
        // super.onDestroy runs last, after the interface, player and WebView are released and
        // memory is reclaimed.
        super.onDestroy();
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only trim levels of 60 and above do anything; lower levels fall through to super alone.
        if (level >= 60) {
            if (reduceVideoQuality && webAppInterface != null) {
                webAppInterface.setVideoQuality("1080p");
            }
            if (webAppInterface != null) {
                // A quality of "4K", or auto quality, drops to 1080p; quality must be non-null
                // here, or equals throws.
                if (webAppInterface.quality.equals("4K") || webAppInterface.autoQuality) {
                    webAppInterface.setVideoQuality("1080p");
                    Log.d("WebAppInterface", "Reduced video quality due to low memory");
                }
                SimpleCache cache = webAppInterface.cache;
                if (cache != null) {
                    try {
                        // Supprime toutes les entrées du cache
                        synchronized (cache) {
                            for (String key : cache.getKeys()) {
                                cache.removeResource(key);
                            }
                        }
                        Log.d("WebAppInterface", "Cache cleared due to low memory");
                    } catch (Exception e) {
                        Log.e("WebAppInterface", "Error clearing cache", e);
                    }
                }
                System.gc();
            }
            // Memory is reclaimed on every heavy trim, even when there is no interface.
            ExoPlayerOptimizer.reclaimMemory();
        }
    }

    @Override
    public final void onBackPressed() {
        // Back presses never reach the default behavior because super is not called; a JsRunnable
        // is run on the UI thread instead.
        runOnUiThread(new JsRunnable(this, DEFAULT_VALUE));
    }

    @Override
    public final boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Returning true marks every long press as handled.
        return true;
    }
}
