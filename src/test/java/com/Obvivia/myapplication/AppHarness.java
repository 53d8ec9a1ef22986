/*
 * Launches MainActivity under Robolectric through the full create-start-resume setup. It then
 * gives tests the activity, its controller, the recording WebView shadow and the bridge object
 * registered under "AndroidInterface". Tests must install RecordingWebView with @Config(shadows =
 * ...), or the shadow extracted in the constructor is not of that type. waitFor and waitForScript
 * drive the main looper, so posted work and player callbacks run while a test waits. writeWav
 * makes a small playable file for the player.
 */
package com.Obvivia.myapplication;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.player.WebAppInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android would and plays the page's part through AndroidInterface. */
public final class AppHarness {
    /** Keeps every script the app sends to the page, and answers each callback as a page would. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Scripts are kept in the order the app sent them, so tests can read the latest one from
         * the end of the list.
         */
        public final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // The superclass is still called, so ShadowWebView's own records stay in step.
            super.evaluateJavascript(script, callback);
            if (callback != null) {
                // The reply is posted, not delivered at once, so it arrives only when the main
                // looper next runs, as an asynchronous page answer would.
                new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue("null"));
            }
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebAppInterface page;
    public final RecordingWebView webView;

    public AppHarness() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = Shadow.extract(activity.webView);
        // This is the same object the app handed to addJavascriptInterface, so tests call its
        // methods as the page would.
        page = (WebAppInterface) webView.getJavascriptInterface("AndroidInterface");
    }

    public List<String> scripts() {
        return webView.scripts;
    }

    /** Drives the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Each pass advances the main looper by 10 ms of looper time. The 1 ms sleep gives
            // other threads a turn. The deadline is measured in real time.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored and the wait reports failure instead of spinning
                // on.
                return false;
            }
        }
        // The condition is checked once more, so one that became true during the last pass still
        // counts.
        return condition.getAsBoolean();
    }

    public boolean waitForScript(String script, long timeoutMs) {
        // Matches a whole script exactly, not a prefix.
        return waitFor(() -> scripts().contains(script), timeoutMs);
    }

    /** Writes a mono 16-bit PCM WAV of silence lasting the given milliseconds. */
    public static File writeWav(File file, int durationMs) throws IOException {
        int sampleRate = 8000;
        // The multiplication comes before the division, so short durations are not lost. For
        // example, 1000 ms gives 8000 × 1000 / 1000 × 2 = 16000 bytes.
        int dataBytes = sampleRate * durationMs / 1000 * 2;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // This is the standard 44-byte little-endian WAV header. The RIFF size is 36 plus the data
        // size. A 16-byte fmt chunk gives format 1 (PCM), 1 channel, 8000 Hz, 16000 bytes per
        // second, a 2-byte block and 16 bits per sample.
        header.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataBytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            // The zero-filled array is silence.
            out.write(new byte[dataBytes]);
        }
        return file;
    }
}
