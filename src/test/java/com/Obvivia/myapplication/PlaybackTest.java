/*
 * Robolectric tests that call the page-facing methods of WebAppInterface and check two things: the
 * JavaScript the harness records as sent to the page, and the state of the activity's ExoPlayer.
 * The @Before method gives each test a fresh AppHarness, and its page and exo fields are shared by
 * the helpers and the test. Media is mostly short WAV files written into the JUnit temporary
 * folder, with a local HttpServer serving the redirect case. Tests that need a steady position go
 * through playPaused. AppHarness.waitFor with a condition that is always false can only end by its
 * timeout, so queued player and handler work gets time to run before the asserts.
 */
package com.Obvivia.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import app.player.WebAppInterface;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The playback jobs a page runs through AndroidInterface. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class PlaybackTest {
    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so the WAV files never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHarness app;
    private WebAppInterface page;
    private ExoPlayer exo;

    @Before
    public void start() {
        app = new AppHarness();
        page = app.page;
        // The real ExoPlayer inside the activity's VideoPlayer; the asserts read it directly
        // rather than through the page.
        exo = app.activity.player.exoPlayer;
    }

    private String wav(int durationMs) throws IOException {
        return Uri.fromFile(AppHarness.writeWav(folder.newFile(), durationMs)).toString();
    }

    /** Plays as the page does, pausing at once (playback under Robolectric runs ahead of time). */
    private void playPaused(int durationMs) throws IOException {
        page.play(wav(durationMs));
        page.pause();
        // Once loadingComplete has been sent, later seeks and position reads apply to loaded
        // media; if it does not arrive within 10 s, the test fails here.
        assertTrue(app.waitForScript("window.loadingComplete();", 10000));
    }

    private List<String> times() {
        // Keeps only the progress reports, in the order they were sent.
        return app.scripts().stream().filter(s -> s.startsWith("window.setCurrentTime(")).collect(Collectors.toList());
    }

    @Test
    public void playTellsPageReadyDurationSizeAndEnd() throws IOException {
        String url = wav(1000);
        page.play(url);
        assertTrue(app.waitForScript("window.videoComplete();", 10000));
        List<String> scripts = app.scripts();
        int ready = scripts.indexOf("window.loadingComplete();");
        // indexOf gives -1 for a missing script, so this also fails if either script is absent.
        // The 1000 ms WAV is expected as setVideoDuration(1), which means the page is sent whole
        // seconds.
        assertTrue(ready >= 0 && ready < scripts.indexOf("window.setVideoDuration(1);"));
        // A WAV file has no video track, so the size the page gets is expected to be 0 by 0.
        assertTrue(scripts.contains("window.setVideoSize(0,0);"));
        assertEquals(Uri.parse(url), exo.getCurrentMediaItem().localConfiguration.uri);
    }

    @Test
    public void playWithoutUrlResumesPausedPlayer() throws IOException {
        playPaused(120000);
        assertFalse(exo.getPlayWhenReady());
        // Without repeat, the 120 s item could end before isPlaying is observed, since playback
        // runs ahead of time.
        exo.setRepeatMode(Player.REPEAT_MODE_ONE);
        // An empty URL is expected to resume the paused item, not load a new one.
        page.play("");
        assertTrue(AppHarness.waitFor(exo::isPlaying, 5000));
    }

    @Test
    public void startFromPlaysFromThatPosition() throws IOException {
        page.startFrom(wav(3000), 2000);
        page.pause();
        assertTrue(app.waitForScript("window.loadingComplete();", 10000));
        // The position is exactly 2000 only because pause was called before any playback time
        // passed.
        assertEquals(2000, exo.getCurrentPosition());
    }

    @Test
    public void progressReportsCurrentTimeEachIntervalUntilPaused() throws IOException {
        exo.setRepeatMode(Player.REPEAT_MODE_ONE);
        page.play(wav(120000));
        // Two reports show that the interval fired more than once.
        assertTrue(AppHarness.waitFor(() -> times().size() >= 2, 15000));
        List<String> reported = times();
        // The page's position field is expected to hold the value sent in the latest report.
        assertEquals("window.setCurrentTime(" + page.position + ");", reported.get(reported.size() - 1));
        page.pause();
        AppHarness.waitFor(() -> false, 50);
        int count = times().size();
        // Three spans of page.cacheSize milliseconds pass with the count unchanged, which shows
        // the repeating report stopped with pause.
        AppHarness.waitFor(() -> false, 3 * page.cacheSize);
        assertEquals(count, times().size());
        // The task must also be gone from the handler queue, not just stopped from sending.
        assertFalse(page.handler.hasCallbacks(page.hideTask));
    }

    @Test
    public void stopDetachesListenerAndDropsProgress() throws IOException {
        page.play(wav(120000));
        assertTrue(AppHarness.waitFor(() -> times().size() >= 1, 10000));
        page.stop();
        AppHarness.waitFor(() -> false, 50);
        // The count is taken after the pause, so scripts that were already queued before stop are
        // included.
        int count = app.scripts().size();
        assertEquals(Player.STATE_IDLE, exo.getPlaybackState());
        assertFalse(page.handler.hasCallbacks(page.hideTask));
        exo.prepare();
        exo.play();
        AppHarness.waitFor(exo::isPlaying, 5000);
        // The player is started directly after stop; no new scripts means the page no longer
        // listens to it.
        assertEquals(count, app.scripts().size());
    }

    @Test
    public void seekToMovesPlayerAndClampsPastTheEnds() throws IOException {
        playPaused(5000);
        page.seekTo(3000);
        AppHarness.waitFor(() -> false, 50);
        assertEquals(3000, exo.getCurrentPosition());
        page.seekTo(-1000);
        AppHarness.waitFor(() -> false, 50);
        // A seek to -1000 is expected to land at 0.
        assertEquals(0, exo.getCurrentPosition());
        page.seekTo(60000);
        AppHarness.waitFor(() -> false, 50);
        // A seek to 60000 on a 5000 ms file must neither pass the end nor put the player in error.
        assertTrue(exo.getCurrentPosition() <= 5000 && exo.getPlayerError() == null);
    }

    @Test
    public void forwardAndRewindStepTenSecondsWithinTheMedia() throws IOException {
        playPaused(15000);
        page.forward();
        AppHarness.waitFor(() -> false, 50);
        assertEquals(10000, exo.getCurrentPosition());
        page.forward();
        AppHarness.waitFor(() -> false, 50);
        // From 10000, a forward step would be 20000, so it is expected to stop at the 15000 ms
        // end.
        assertEquals(15000, page.position);
        page.rewind();
        page.rewind();
        AppHarness.waitFor(() -> false, 50);
        // The two rewinds go 15000 to 5000, then 5000 - 10000 = -5000, which is held at 0.
        assertEquals(0, page.position);
        assertEquals(0, exo.getCurrentPosition());
    }

    @Test
    public void showAndHidePlayerToggleTheFrame() {
        View frame = app.activity.findViewById(R.id.playerview);
        page.hidePlayer();
        assertEquals(View.INVISIBLE, frame.getVisibility());
        page.showPlayer();
        assertEquals(View.VISIBLE, frame.getVisibility());
    }

    @Test
    public void aspectRatioSetsTheNextRatioOnEachCall() {
        View frame = app.activity.findViewById(R.id.playerview);
        int[] widths = {1200, 1600, 1600, 900};
        int[] heights = {900, 900, 685, 900};
        // Five calls against four expected sizes: i % 4 makes the fifth call (i = 4) expect the
        // first ratio again, so the cycle must wrap.
        for (int i = 0; i < 5; i++) {
            page.aspectRatio();
            // With an exact 1600 by 900 space, the expected sizes are 4:3 (1200 by 900), 16:9
            // (1600 by 900), about 2.34:1 (1600 by 685) and 1:1 (900 by 900).
            frame.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
            assertEquals(widths[i % 4], frame.getMeasuredWidth());
            assertEquals(heights[i % 4], frame.getMeasuredHeight());
        }
    }

    @Test
    public void missingFileAndUnreachableUrlTellPageOfError() {
        page.play(Uri.fromFile(new File(folder.getRoot(), "missing.wav")).toString());
        assertTrue(app.waitForScript("window.playerError();", 10000));
        // The clear works only if scripts() is the harness's own list; after it, the next wait can
        // match only the second error.
        app.scripts().clear();
        // Nothing listens on port 1 of the loopback address, so the connection is refused.
        page.play("http://127.0.0.1:1/none.wav");
        assertTrue(app.waitForScript("window.playerError();", 20000));
        assertFalse(page.ready);
    }

    @Test
    public void redirectLocationIsWhatGetsPlayed() throws IOException {
        byte[] media = Files.readAllBytes(AppHarness.writeWav(folder.newFile(), 1000).toPath());
        // Port 0 lets the system pick a free port; the real one is read back for base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/redirect", exchange -> {
            exchange.getResponseHeaders().add("Location", base + "/tone.wav");
            // Length -1 sends the 302 with no body, so the client has only the Location header to
            // follow.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/tone.wav", exchange -> {
            exchange.sendResponseHeaders(200, media.length);
            exchange.getResponseBody().write(media);
            exchange.close();
        });
        server.start();
        try {
            // A URL that does not redirect is expected to come back unchanged.
            assertEquals(base + "/tone.wav", WebAppInterface.resolveRedirect(base + "/tone.wav"));
            page.play(base + "/redirect");
            assertTrue(app.waitForScript("window.videoComplete();", 15000));
            // The player must hold the final location, not /redirect, so the redirect is resolved
            // before the media item is built.
            assertEquals(Uri.parse(base + "/tone.wav"), exo.getCurrentMediaItem().localConfiguration.uri);
        } finally {
            // Stops the server with no delay, even when an assert above has failed.
            server.stop(0);
        }
    }

    @Test
    public void lateCallsAfterFinishDoNothing() throws IOException {
        String url = wav(1000);
        app.activity.finish();
        page.play(url);
        page.startFrom(url, 0);
        page.showPlayer();
        AppHarness.waitFor(() -> false, 100);
        // After finish, neither play nor startFrom may load an item, and no call may send script.
        assertEquals(0, exo.getMediaItemCount());
        assertTrue(app.scripts().isEmpty());
    }

    @Test
    public void commandsWithoutPlayerDoNothing() throws IOException {
        // With the player gone, every command, and hideTask run directly, is expected to do
        // nothing and leave videoFormat unset.
        page.player = null;
        page.play(wav(1000));
        page.startFrom(wav(1000), 500);
        page.seekTo(100);
        page.forward();
        page.rewind();
        page.pause();
        page.stop();
        page.hideTask.run();
        AppHarness.waitFor(() -> false, 100);
        assertEquals(0, exo.getMediaItemCount());
        assertNull(page.videoFormat);
        assertTrue(app.scripts().isEmpty());
    }
}
