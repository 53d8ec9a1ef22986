/*
 * Checks what MainActivity sets up at start: the page URL is loaded, AndroidInterface is
 * registered, the bridge and the activity share one player, and the player view is an
 * AspectRatioFrameLayout. On a display without 4K, the track selector uses the tier's own width
 * and audio limits.
 */
package com.Obvivia.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import androidx.media3.ui.AspectRatioFrameLayout;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class MainActivityTest {
    @Test
    public void startLoadsPageRegistersBridgeAndBuildsPlayer() {
        AppHarness app = new AppHarness();
        assertEquals("https://webapp.example/player_android/index.html", app.webView.getLastLoadedUrl());
        assertNotNull(app.page);
        // == checks that both fields hold the very same player object.
        assertTrue(app.page.player == app.activity.player && app.activity.player.exoPlayer != null);
        assertTrue(app.activity.findViewById(R.id.playerview) instanceof AspectRatioFrameLayout);
        // The default Robolectric display is small: no 4K, so the tier's own limits apply.
        assertFalse(app.page.supports4K);
        assertEquals(app.activity.deviceProfile.resolutionLimits.width,
                app.activity.trackSelector.getParameters().maxVideoWidth);
        assertEquals(app.activity.deviceProfile.resolutionLimits.audioBitrate,
                app.activity.trackSelector.getParameters().maxAudioBitrate);
        // Without 4K there is no minimum width; a 4K display sets 1920 instead.
        assertEquals(0, app.activity.trackSelector.getParameters().minVideoWidth);
    }
}
