/*
 * Runs one of three deferred jobs, chosen by kind. Kind 0 restarts a WebAppInterface's player on a
 * new URL at a given position. Kind 1 tells the page the video's duration and size. Other kinds
 * emit an event on a PlayerHost's player. Depending on kind, value and valueLong hold a URL and
 * start position, a VideoSize and duration, or an event value and its long.
 */
package app.player;

import androidx.media3.common.VideoSize;

import util.PlayerFlags;

import host.PlayerHost;

import exoplayer.PlayerBinding;
import playback.VideoPlayer;

import video.HostRef;

import analytics.EventBatch;
import analytics.EventSource;

import events.IntEvent;
import events.ValueEvent;

import androidx.media3.exoplayer.source.MediaSource;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

public final class StartPlaybackRunnable implements Runnable {
   public final int kind;
   public final Object target;
   public final Object value;
   public final long valueLong;

   public StartPlaybackRunnable(Object target, Object value, long valueLong, int kind) {
      this.kind = kind;
      this.target = target;
      this.value = value;
      this.valueLong = valueLong;
   }

   /**
    * Shorthand for kind 1 that takes the duration and VideoSize directly.
    */
   public StartPlaybackRunnable(WebAppInterface target, long valueLong, VideoSize videoSize) {
      this.kind = 1;
      this.target = target;
      this.valueLong = valueLong;
      this.value = videoSize;
   }

   @Override
   public final void run() {
      Object value = this.value;
      long valueLong = this.valueLong;
      Object target = this.target;
      switch (this.kind) {
         case 0: {
            String url = (String)value;
            WebAppInterface webApp = (WebAppInterface)target;
            VideoPlayer player = webApp.player;
            if (player != null) {
               // holder is detached while the old item stops and the new source is set. It is
               // attached again before the seek and prepare.
               player.stop();
               webApp.player.removeListener(webApp.holder);
               webApp.player.setPlayWhenReady(false);

               try {
                  // Any failure from here on is logged and not retried.
                  MediaSource source = webApp.buildMediaSource(Uri.parse(WebAppInterface.resolveRedirect(url)));
                  webApp.player.setMediaSource(source);
                  webApp.player.listeners.add(webApp.holder);
                  // Seeking before prepare makes the new item start at valueLong rather than at
                  // its beginning.
                  webApp.player.seekTo(valueLong);
                  webApp.player.prepare();
                  webApp.player.setPlayWhenReady(true);
               } catch (Exception e) {
                  Log.e("WebAppInterface", "Error starting from position", e);
               }
            }

            return;
         }
         case 1: {
            WebAppInterface webApp = (WebAppInterface)target;
            StringBuilder script = new StringBuilder();
            script.append("window.setVideoDuration(");
            script.append(valueLong);
            script.append(");");
            // Two separate scripts run, duration first and then width and height, for example
            // window.setVideoSize(1920,1080);.
            webApp.webView.evaluateJavascript(script.toString(), null);
            WebView webView = webApp.webView;
            VideoSize videoSize = (VideoSize)value;
            script = new StringBuilder();
            script.append("window.setVideoSize(");
            script.append(videoSize.width);
            script.append(",");
            script.append(videoSize.height);
            script.append(");");
            webView.evaluateJavascript(script.toString(), null);
            return;
         }
         default: {
            PlayerHost host = (PlayerHost)target;
            int flags = PlayerFlags.value;
            VideoPlayer player = ((PlayerBinding)(HostRef)host.listener).player;
            // Event 26 goes to the analytics collector, and to the player's listeners when it concerns the current video output.
            EventSource eventSource = player.eventSource;
            EventBatch batch = eventSource.createBatch();
            eventSource.send(batch, 26, new ValueEvent(batch, value, valueLong));
            // The comparison is by reference, so only the exact object set as videoOutput triggers
            // the listener event.
            if (player.videoOutput == value) {
               IntEvent event = new IntEvent(7);
               player.listeners.sendEvent(26, event);
            }

            return;
         }
      }
   }
}
