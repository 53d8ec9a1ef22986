package com.Obvivia.myapplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command's launcher (not named like a test, so the plain test run skips it). Robolectric
 * creates, starts and resumes MainActivity; with -Dmedia it then plays the page's part once,
 * calling play(media) on AndroidInterface, and prints what the page was sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class StartApp {
    @Test
    public void start() {
        AppHarness app = new AppHarness();
        // Without -Dmedia this is empty, so nothing is played and only the loaded page and its
        // scripts are printed.
        String media = System.getProperty("media", "");
        if (!media.isEmpty()) {
            app.page.play(media);
            // Either outcome script ends the wait, completion or error, with a limit of 60000 ms
            // (one minute).
            AppHarness.waitFor(() -> app.scripts().contains("window.videoComplete();")
                    || app.scripts().contains("window.playerError();"), 60000);
        }
        System.out.println("Page: " + app.webView.getLastLoadedUrl());
        for (String script : app.scripts()) {
            System.out.println("Script: " + script);
        }
        // Winds the activity down in lifecycle order: pause, then stop, then destroy.
        app.controller.pause().stop().destroy();
    }
}
