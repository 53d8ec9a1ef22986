/*
 * Robolectric tests for page requests sent through AndroidInterface.postMessage, and for track
 * choices, quality limits, video size labels and subtitle cues. A fresh AppHarness is built before
 * each test. Replies are read back from the scripts the WebView recorded: each reply is a call to
 * window.onAndroidResult or window.onAndroidError with the request id and a quoted text. Tests
 * that need media play a one-second silent WAV and pause it at once. Other tests work with no
 * media loaded, or remove the player or the track selector to reach the error replies.
 */
package com.Obvivia.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;

import androidx.media3.common.C;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector.MappedTrackInfo;

import app.player.PlayerListener;
import app.player.WebAppInterface;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Page requests, tracks, quality and subtitles through AndroidInterface. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class PageRequestTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHarness app;
    private WebAppInterface page;

    @Before
    public void start() {
        app = new AppHarness();
        page = app.page;
    }

    private void playPausedWav() throws IOException {
        page.play(Uri.fromFile(AppHarness.writeWav(folder.newFile(), 1000)).toString());
        page.pause();
        // Waiting for loadingComplete means the tracks and the duration are known, and pausing
        // keeps the position at 0.
        assertTrue(app.waitForScript("window.loadingComplete();", 10000));
    }

    private void request(String action, String requestId) throws JSONException {
        // Every request carries quality "720p", which only setVideoQuality reads.
        page.postMessage(new JSONObject().put("action", action).put("requestId", requestId).put("quality", "720p").toString());
    }

    /** The text of the page's reply through the given function to the given request, or null. */
    private String reply(String function, String requestId) throws JSONException {
        // Only the first matching script is used. The id is quoted the same way the app quotes it,
        // so odd characters still match.
        String prefix = function + "(" + JSONObject.quote(requestId) + ", ";
        for (String script : app.scripts()) {
            if (script.startsWith(prefix)) {
                // The trailing ");" is removed, and the remaining quoted literal is parsed inside
                // an array to unquote it. For example, window.onAndroidResult("getDuration-1",
                // "1000"); gives 1000.
                return new JSONArray("[" + script.substring(prefix.length(), script.length() - 2) + "]").getString(0);
            }
        }
        return null;
    }

    private DefaultTrackSelector.Parameters parameters() {
        return app.activity.trackSelector.getParameters();
    }

    /**
     * Returns the index of the first renderer of the given type.
     */
    private int rendererOfType(MappedTrackInfo info, int type) {
        for (int i = 0; ; i++) {
            if (info.getRendererType(i) == type) {
                return i;
            }
        }
    }

    @Test
    public void requestsGetTheirResults() throws Exception {
        playPausedWav();
        for (String action : new String[] {"getAudioTracks", "getSubtitleTracks", "getCurrentTime", "getDuration",
                "getId", "getVideoQuality", "setVideoQuality"}) {
            request(action, action + "-1");
        }
        JSONObject audio = new JSONArray(reply("window.onAndroidResult", "getAudioTracks-1")).getJSONObject(0);
        assertEquals(0, audio.getInt("index"));
        assertEquals("unknown", audio.getString("language"));
        // The raw PCM in the WAV shows up as an "audio/raw" track with no language and a generated
        // label.
        assertEquals("audio/raw", audio.getString("codec"));
        assertEquals("Track 1", audio.getString("label"));
        assertEquals("[]", reply("window.onAndroidResult", "getSubtitleTracks-1"));
        // Pausing right after play keeps the position at 0, and the one-second file gives a
        // duration of 1000 ms.
        assertEquals("0", reply("window.onAndroidResult", "getCurrentTime-1"));
        assertEquals("1000", reply("window.onAndroidResult", "getDuration-1"));
        String androidId = Settings.Secure.getString(app.activity.getContentResolver(), "android_id");
        // The device id may be unset under Robolectric, and the reply is then an empty string.
        assertEquals(androidId == null ? "" : androidId, reply("window.onAndroidResult", "getId-1"));
        assertEquals("AUTO", new JSONObject(reply("window.onAndroidResult", "getVideoQuality-1")).getString("quality"));
        // setVideoQuality replies "OK" and applies the request's "720p".
        assertEquals("OK", reply("window.onAndroidResult", "setVideoQuality-1"));
        assertEquals("720p", page.quality);
    }

    @Test
    public void unknownActionGetsAnErrorAndBadMessagesNothing() throws Exception {
        // The request id mixes quotes and a closing script tag, to check that it comes back in the
        // error reply unchanged.
        request("fly", "r'1\"</script>");
        assertEquals("Action inconnue: fly", reply("window.onAndroidError", "r'1\"</script>"));
        page.postMessage("{not json");
        page.postMessage("{\"action\":\"getDuration\"}");
        // Malformed JSON and a message with no requestId get no reply, so the unknown action's
        // error is the only script.
        assertEquals(1, app.scripts().size());
    }

    @Test
    public void trackChoicesOverrideTheGroupOnTheFirstRendererOfThatType() throws Exception {
        playPausedWav();
        MappedTrackInfo info = app.activity.trackSelector.getCurrentMappedTrackInfo();
        int audio = rendererOfType(info, C.TRACK_TYPE_AUDIO);
        int text = rendererOfType(info, C.TRACK_TYPE_TEXT);
        // Subtitle index −1 leaves the text renderer with no override.
        page.setSubtitleTrack(-1);
        assertFalse(parameters().hasSelectionOverride(text, info.getTrackGroups(text)));
        page.setAudioTrack(0);
        // Audio index 0 selects track 0 of group 0 on the first audio renderer.
        assertEquals(new DefaultTrackSelector.SelectionOverride(0, 0),
                parameters().getSelectionOverride(audio, info.getTrackGroups(audio)));
    }

    @Test
    public void qualityChoicesSetTrackLimits() {
        page.setVideoQuality("720p");
        // Without 4K support, "4K" is held at 1080p, with a 720-line floor and 15 Mbit/s.
        page.setVideoQuality("4K");
        assertEquals("1080p", page.quality);
        assertEquals(1920, parameters().maxVideoWidth);
        assertEquals(1080, parameters().maxVideoHeight);
        assertEquals(720, parameters().minVideoHeight);
        assertEquals(15000000, parameters().maxVideoBitrate);
        // 2K allows up to 2560 wide at 30 Mbit/s, with a 1080-line floor.
        page.setVideoQuality("2K");
        assertEquals(2560, parameters().maxVideoWidth);
        assertEquals(1080, parameters().minVideoHeight);
        assertEquals(30000000, parameters().maxVideoBitrate);
        page.setVideoQuality("1080p");
        assertEquals(1080, parameters().maxVideoHeight);
        assertEquals(1280, parameters().minVideoWidth);
        assertEquals(15000000, parameters().maxVideoBitrate);
        // 720p allows up to 1280 wide at 8 Mbit/s, with a 480-line floor.
        page.setVideoQuality("720p");
        assertEquals(1280, parameters().maxVideoWidth);
        assertEquals(480, parameters().minVideoHeight);
        assertEquals(8000000, parameters().maxVideoBitrate);
        // AUTO restores the tier's 1920 width, no floor, no bitrate cap, and lets selection go
        // past the limits or across formats when needed.
        page.setVideoQuality("AUTO");
        assertEquals(1920, parameters().maxVideoWidth);
        assertEquals(0, parameters().minVideoHeight);
        assertEquals(Integer.MAX_VALUE, parameters().maxVideoBitrate);
        assertTrue(parameters().exceedVideoConstraintsIfNecessary);
        assertTrue(parameters().allowVideoMixedMimeTypeAdaptiveness);
        assertTrue(parameters().allowVideoNonSeamlessAdaptiveness);
        // No quality change reaches the page until a video size is known.
        assertTrue(app.scripts().isEmpty());
        page.holder.onVideoSizeChanged(new VideoSize(1280, 720));
        page.setVideoQuality("720p");
        // Once a size is known, a quality change reports it with width, height, a bitrate of 0 and
        // the 4K flag.
        assertTrue(app.scripts().contains(
                "window.onVideoQualityChanged({\"quality\":\"720p\",\"width\":1280,\"height\":720,\"bitrate\":0,\"supports4K\":false});"));
    }

    @Test
    public void videoSizeSetsTheLabelInAutoOnly() {
        // The heights are below the usual ones, yet each size gets its width class, so 3840x1600
        // still counts as 4K.
        int[][] sizes = {{3840, 1600}, {2560, 1080}, {1920, 800}, {1280, 536}, {854, 480}};
        String[] labels = {"4K", "2K", "1080p", "720p", "SD"};
        for (int i = 0; i < sizes.length; i++) {
            page.setVideoQuality("AUTO");
            page.holder.onVideoSizeChanged(new VideoSize(sizes[i][0], sizes[i][1]));
            assertEquals(labels[i], page.quality);
            assertTrue(app.scripts().get(app.scripts().size() - 1).contains("\"quality\":\"" + labels[i] + "\""));
        }
        page.holder.onVideoSizeChanged(new VideoSize(1920, 1080));
        assertEquals("1080p", page.quality);
        // A fixed choice keeps its label whatever size the video later reports.
        page.setVideoQuality("720p");
        page.holder.onVideoSizeChanged(new VideoSize(3840, 2160));
        assertEquals("720p", page.quality);
    }

    @Test
    public void activityCapsA4KVideoAt1080pWithout4KSupport() {
        // A listener of kind 0 bound to the activity handles size changes on the activity's side.
        PlayerListener listener = new PlayerListener(0, app.activity);
        listener.onVideoSizeChanged(new VideoSize(2560, 1440));
        // A 1440-line video stays under the cap, so nothing changes and the page is not told.
        assertFalse(app.activity.reduceVideoQuality);
        assertTrue(app.scripts().isEmpty());
        listener.onVideoSizeChanged(new VideoSize(3840, 2160));
        assertTrue(app.activity.reduceVideoQuality);
        assertEquals(1920, parameters().maxVideoWidth);
        assertEquals(1080, parameters().maxVideoHeight);
        assertEquals(15000000, parameters().maxVideoBitrate);
        // The page is told exactly once, through a guarded call that does nothing if the page
        // lacks the function.
        assertEquals(ImmutableList.of("window.videoQualityLimited && window.videoQualityLimited('1080p');"), app.scripts());
    }

    @Test
    public void qualityOptionsAndVideoInfo() throws Exception {
        // Without 4K support, 2K and 4K are not offered.
        assertEquals("[\"AUTO\",\"720p\",\"1080p\"]", page.getVideoQualityOptions());
        page.holder.onVideoSizeChanged(new VideoSize(1920, 1080));
        JSONObject info = new JSONObject(page.getCurrentVideoInfo());
        assertEquals("1080p", info.getString("quality"));
        assertEquals(1920, info.getInt("width"));
        assertEquals(1080, info.getInt("height"));
        assertFalse(info.getBoolean("supports4K"));
        FutureTask<String> bridge = new FutureTask<>(page::getCurrentVideoInfo);
        new Thread(bridge).start();
        // The call runs on another thread, as page bridge calls do, while waitFor keeps the main
        // looper running, and it must give the same answer as on the main thread.
        assertTrue(AppHarness.waitFor(bridge::isDone, 5000));
        assertEquals(page.getCurrentVideoInfo(), bridge.get());
    }

    @Test
    public void cuesReachThePageAsOneJavaScriptArgument() {
        // The text holds quotes, a backslash, a newline and a closing script tag.
        String text = "He said \"hi\" \\ 'x'\n</script><script>alert(1)";
        page.holder.onCues(new CueGroup(ImmutableList.of(new Cue.Builder().setText(text).build()), 0));
        String script = app.scripts().get(0);
        assertEquals("window.setCues(" + JSONObject.quote(text) + ");", script);
        // After quoting, neither a raw "</" nor a line break is left to end the script or the
        // literal.
        assertFalse(script.contains("</") || script.contains("\n"));
        page.holder.onCues(new CueGroup(ImmutableList.of(new Cue.Builder().setText("a").build(),
                new Cue.Builder().setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)).build()), 0));
        // A text cue and a bitmap cue are joined with "+" into one literal, and the bitmap is
        // embedded as a JPEG data URI in an img tag.
        assertTrue(app.scripts().get(1).startsWith(
                "window.setCues(\"a\"+\"<img class='inline-block' src='data:image\\/jpeg;base64,"));
        page.holder.onCues(new CueGroup(ImmutableList.of(), 0));
        // An empty cue group sends an empty single-quoted string.
        assertEquals("window.setCues('');", app.scripts().get(2));
    }

    @Test
    public void requestsWithoutPlayerSelectorOrTracks() throws Exception {
        request("getSubtitleTracks", "s1");
        // Before any media is loaded there are no tracks to list.
        assertEquals("No tracks available", reply("window.onAndroidError", "s1"));
        page.setAudioTrack(0);
        TrackGroupArray none = new TrackGroupArray();
        // With no tracks, an audio choice sets no override.
        assertFalse(parameters().hasSelectionOverride(1, none));
        playPausedWav();
        page.trackSelector = null;
        request("getSubtitleTracks", "s2");
        assertEquals("Player or track selector not available", reply("window.onAndroidError", "s2"));
        // Without a selector the quality label still changes to 2K.
        page.setVideoQuality("2K");
        assertEquals("2K", page.quality);
        page.player = null;
        request("getAudioTracks", "a1");
        assertEquals("Player not available", reply("window.onAndroidError", "a1"));
        request("getCurrentTime", "t1");
        // Without a player, getCurrentTime sends no result.
        assertNull(reply("window.onAndroidResult", "t1"));
    }
}
