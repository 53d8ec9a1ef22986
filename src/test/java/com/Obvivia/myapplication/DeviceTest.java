/*
 * Robolectric tests for the device profile and tier tables, 4K handling, key and back forwarding,
 * lifecycle, memory trimming and teardown. Each test builds its own AppHarness, so MainActivity is
 * set up fresh each time with the RecordingWebView shadow. Results are read from the activity's
 * fields, the track selector's parameters, the recorded scripts and ShadowLog lines under the
 * app's tags.
 */
package com.Obvivia.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;

import androidx.media3.common.C;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

import app.player.BufferConfig;
import app.player.PerformanceConfig;
import app.player.QualityTier;
import app.player.WebAppInterface;

import com.google.common.collect.ImmutableList;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import optimizer.ExoPlayerOptimizer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import playback.BufferPolicy;

/** Device profile, keys and lifecycle. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class DeviceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static List<String> logs(String tag) {
        // Only the message texts are compared, in log order.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void profileDerivesEverySettingFromItsTier() {
        PerformanceConfig profile = new AppHarness().activity.deviceProfile;
        // Both arrays are indexed by tier ordinal. For example, ordinal 1 expects 100 × 1048576 =
        // 104857600 cache bytes and a 1000 ms update interval.
        long[] cacheMb = {50, 100, 200, 500};
        long[] intervals = {2000, 1000, 500, 500};
        int tier = profile.tier.ordinal();
        // Fewer than four cores must give LOW. With more cores the test accepts any tier and only
        // checks that the other settings match it.
        if (Runtime.getRuntime().availableProcessors() < 4) {
            assertEquals(QualityTier.LOW, profile.tier);
        }
        assertEquals(cacheMb[tier] * 1048576L, profile.cacheSizeBytes);
        assertEquals(intervals[tier], profile.updateIntervalMs);
        assertEquals(ExoPlayerOptimizer.createBufferConfig(profile.tier).maxBufferMs, profile.bufferConfig.maxBufferMs);
        // "4K=Not Supported" is expected because the default Robolectric display offers no
        // 3840x2160 mode.
        assertEquals(String.format("ExoPlayer Optimal Config: Performance=%s, MaxBuffer=%dms, MaxVideoSize=%dx%d, "
                + "CacheSize=%dMB, UpdateInterval=%dms, 4K=Not Supported", profile.tier, profile.bufferConfig.maxBufferMs,
                profile.resolutionLimits.width, profile.resolutionLimits.height, cacheMb[tier], intervals[tier]),
                profile.toString());
    }

    @Test
    public void tierTablesKeepTheBufferOrderAndABrokenOrderFails() {
        int[] heights = {720, 1080, 1080, 2160};
        for (QualityTier tier : QualityTier.values()) {
            BufferConfig b = ExoPlayerOptimizer.createBufferConfig(tier);
            // This is the order that createBufferConfig's comment promises for every tier.
            assertTrue(b.bufferForPlaybackMs <= b.minBufferMs && b.bufferForPlaybackAfterRebufferMs <= b.minBufferMs
                    && b.minBufferMs <= b.maxBufferMs && b.backBufferDurationMs >= 0);
            // Building a policy from each tier's values must not throw.
            new BufferPolicy(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE), b.minBufferMs, b.maxBufferMs,
                    b.bufferForPlaybackMs, b.bufferForPlaybackAfterRebufferMs, -1, false, b.backBufferDurationMs,
                    b.retainBackBufferFromKeyframe);
            assertEquals(heights[tier.ordinal()], ExoPlayerOptimizer.createResolutionLimits(tier).height);
        }
        // A playback start threshold of 2500 ms above a 2000 ms minimum buffer breaks the order
        // and must be rejected.
        assertThrows(IllegalArgumentException.class, () -> new BufferPolicy(
                new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE), 2000, 60000, 2500, 2000, -1, false, 0, false));
    }

    @Test
    @Config(qualifiers = "w3840dp-h2160dp-land-mdpi")
    public void fourKDisplayGets4KLimitsCacheAndChoices() {
        // The mode is added before the harness starts, so the activity's 4K probe sees it during
        // setup.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(3840, 2160, 60f));
        AppHarness app = new AppHarness();
        WebAppInterface page = app.page;
        assertTrue(page.supports4K);
        DefaultTrackSelector.Parameters parameters = app.activity.trackSelector.getParameters();
        // At start-up a 4K display gets the ULTRA table's 2160 lines and 50 Mbit/s, a 1920 minimum
        // width and a preference for HEVC.
        assertEquals(2160, parameters.maxVideoHeight);
        assertEquals(1920, parameters.minVideoWidth);
        assertEquals(50000000, parameters.maxVideoBitrate);
        assertEquals(ImmutableList.of("video/hevc"), parameters.preferredVideoMimeTypes);
        // The expected log figure is twice the profile's cache in MB. For example, a 500 MB
        // profile logs 1000 MB.
        long doubled = app.activity.deviceProfile.cacheSizeBytes * 2 / 1048576;
        assertTrue(logs("WebAppInterface").contains("Cache initialized with size: " + doubled + " MB"));
        assertEquals("[\"AUTO\",\"720p\",\"1080p\",\"2K\",\"4K\"]", page.getVideoQualityOptions());
        page.setVideoQuality("4K");
        parameters = app.activity.trackSelector.getParameters();
        assertEquals("4K", page.quality);
        // Choosing "4K" sets a 1440-line floor and 60 Mbit/s, which differ from the 50 Mbit/s
        // applied at start-up.
        assertEquals(1440, parameters.minVideoHeight);
        assertEquals(60000000, parameters.maxVideoBitrate);
        page.setVideoQuality("AUTO");
        // Returning to AUTO drops the HEVC preference.
        assertTrue(app.activity.trackSelector.getParameters().preferredVideoMimeTypes.isEmpty());
    }

    @Test
    public void keyPressesReachThePageAsKeydown() {
        AppHarness app = new AppHarness();
        // The codes are Android's BACK, DPAD up, down, left, right and center, and ENTER. BACK is
        // sent as "Escape", and ENTER as "Unknown".
        int[] codes = {4, 19, 20, 21, 22, 23, 66};
        String[] names = {"Escape", "ArrowUp", "ArrowDown", "ArrowLeft", "ArrowRight", "Enter", "Unknown"};
        // Robolectric's WebView does not run View's key dispatch, so the listener MainActivity set is
        // called as that dispatch would.
        Object listenerInfo = ReflectionHelpers.callInstanceMethod(app.activity.webView, "getListenerInfo");
        View.OnKeyListener keys = ReflectionHelpers.getField(listenerInfo, "mOnKeyListener");
        for (int i = 0; i < codes.length; i++) {
            // The down event is not consumed, so the WebView can still handle the key itself.
            assertFalse(keys.onKey(app.activity.webView, codes[i], new KeyEvent(KeyEvent.ACTION_DOWN, codes[i])));
            keys.onKey(app.activity.webView, codes[i], new KeyEvent(KeyEvent.ACTION_UP, codes[i]));
            assertEquals(String.format("window.dispatchEvent(new KeyboardEvent('keydown', {keyCode: %d, which: %d, code: '%s'}));",
                    codes[i], codes[i], names[i]), app.scripts().get(app.scripts().size() - 1));
        }
        // Each down/up pair adds exactly one script.
        assertEquals(codes.length, app.scripts().size());
    }

    @Test
    public void backGoesToThePageLongPressIsConsumedAndPageCanReloadOrExit() {
        AppHarness app = new AppHarness();
        // Back is forwarded to the page as a BACK keydown with keyCode 8, and the activity is not
        // finished.
        app.activity.onBackPressed();
        assertEquals("var event = new KeyboardEvent('keydown', {key: 'BACK', keyCode: 8});document.body.dispatchEvent(event);",
                app.scripts().get(0));
        assertFalse(app.activity.isFinishing());
        // A long back press is consumed, so the system does not act on it.
        assertTrue(app.activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        app.page.reload();
        assertEquals(1, app.webView.getReloadInvocations());
        app.page.exit();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void pauseResumeAndLowMemoryAct() throws Exception {
        AppHarness app = new AppHarness();
        assertTrue(app.webView.wasOnResumeCalled());
        app.page.play(Uri.fromFile(AppHarness.writeWav(folder.newFile(), 1000)).toString());
        // The one-second silent WAV must play to its end within 10 s of driven looper time.
        assertTrue(app.waitForScript("window.videoComplete();", 10000));
        app.controller.pause();
        assertFalse(app.activity.player.exoPlayer.getPlayWhenReady());
        assertTrue(app.webView.wasOnPauseCalled());
        // At level 40 (TRIM_MEMORY_BACKGROUND) the quality and the cached entries stay as they
        // were.
        app.activity.onTrimMemory(40);
        assertEquals("AUTO", app.page.quality);
        assertFalse(app.page.cache.getKeys().isEmpty());
        // A 1440-line video is reported first, so the later trim has a higher quality to step down
        // from.
        app.page.holder.onVideoSizeChanged(new VideoSize(2560, 1440));
        // At level 60 (TRIM_MEMORY_MODERATE) quality drops to 1080p, the cache is emptied and
        // memory is reclaimed.
        app.activity.onTrimMemory(60);
        assertEquals("1080p", app.page.quality);
        assertTrue(app.page.cache.getKeys().isEmpty());
        assertTrue(logs("PerformanceOptimizer").contains("Memory reclaimed"));
    }

    @Test
    public void destroyReleasesEverythingAndLateCallsDoNothing() throws Exception {
        AppHarness app = new AppHarness();
        WebAppInterface page = app.page;
        ExoPlayer exo = app.activity.player.exoPlayer;
        // The lifecycle is driven down to destroy in order, as Android would do it.
        app.controller.pause().stop().destroy();
        assertTrue(exo.isReleased());
        assertTrue(app.webView.wasDestroyCalled());
        // The closed cache rejects further use with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> page.cache.getKeys());
        assertNull(page.player);
        assertNull(app.activity.player);
        // After destroy, play does nothing, and video info falls back to AUTO with no 4K.
        page.play(Uri.fromFile(AppHarness.writeWav(folder.newFile(), 1000)).toString());
        assertEquals("{\"quality\":\"AUTO\",\"supports4K\":false}", page.getCurrentVideoInfo());
        // The condition is never true, so this simply drives the looper for 100 ms to let any late
        // posted work run.
        AppHarness.waitFor(() -> false, 100);
        assertTrue(app.scripts().isEmpty());
    }

    @Test
    public void memoryIsLeftAloneWithHeadroomAfterAPageStartsOrFinishes() {
        AppHarness app = new AppHarness();
        Runtime runtime = Runtime.getRuntime();
        // This precondition computes heap headroom as max − (total − free) and requires at least
        // 100 MiB.
        assertTrue(runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory() >= 104857600L);
        WebViewClient client = app.webView.getWebViewClient();
        client.onPageStarted(app.activity.webView, "https://webapp.example/player_android/index.html", null);
        // Three seconds of looper time pass between start and finish, so any delayed check from
        // page start has run.
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        client.onPageFinished(app.activity.webView, "https://webapp.example/player_android/index.html");
        // With that headroom neither page event reclaims memory.
        assertFalse(logs("PerformanceOptimizer").contains("Memory reclaimed"));
    }
}
