/*
 * Carries one string to a WebAppInterface and acts on it by kind. Kind 0 treats it as a JSON
 * request from the page and replies through sendResult or sendError. Kind 1 treats it as a quality
 * label and rewrites the track selector's limits. Any other kind treats it as a media URL to play,
 * or resumes playback when it is empty. Kind 1 starts from the selector's current parameters, so
 * settings a branch does not touch carry over.
 */
package app.player;

import playback.VideoPlayer;

import androidx.media3.exoplayer.source.MediaSource;

import tracks.TrackParameters;
import tracks.TrackParametersBuilder;
import tracks.VideoTrackSelector;

import com.google.common.collect.ImmutableList;

import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebMessageRunnable implements Runnable {
   public final int kind;
   public final WebAppInterface target;
   public final String value;

   public WebMessageRunnable(WebAppInterface target, String value, int kind) {
      this.kind = kind;
      this.target = target;
      this.value = value;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0: {
            String message = this.value;
            WebAppInterface webApp = this.target;
            try {
               // A request needs the string fields action and requestId. If either is missing or
               // the text is not JSON, the JSONException is only logged and no reply is sent.
               JSONObject json = new JSONObject(message);
               String action = json.getString("action");
               String requestId = json.getString("requestId");
               // Switching on a string compares with equals, so action names are case-sensitive.
               switch (action) {
                  case "getAudioTracks":
                     webApp.listAudioTracks(requestId);
                     break;
                  case "getCurrentTime":
                     // With no player, getCurrentTime and getDuration send no reply at all.
                     if (webApp.player != null) {
                        webApp.sendResult(requestId, String.valueOf(webApp.player.getCurrentPosition()));
                     }

                     break;
                  case "getDuration":
                     if (webApp.player != null) {
                        webApp.sendResult(requestId, String.valueOf(webApp.player.getDuration()));
                     }

                     break;
                  case "getId":
                     // Replies with the device's Settings.Secure ANDROID_ID string.
                     webApp.sendResult(requestId, Settings.Secure.getString(webApp.activity.getContentResolver(), "android_id"));
                     break;
                  case "getSubtitleTracks":
                     webApp.listSubtitleTracks(requestId);
                     break;
                  case "getVideoQuality":
                     webApp.sendResult(requestId, webApp.getCurrentVideoInfo());
                     break;
                  case "setVideoQuality":
                     // The quality is applied by setVideoQuality, and "OK" is sent right after it
                     // returns. A missing quality field throws before either and ends in the catch
                     // below.
                     webApp.setVideoQuality(json.getString("quality"));
                     webApp.sendResult(requestId, "OK");
                     break;
                  default:
                     webApp.sendError(requestId, "Action inconnue: " + action);
               }
            } catch (JSONException e) {
               Log.e("WebAppInterface", "Error parsing JSON message", e);
            }

            return;
         }
         case 1: {
            WebAppInterface webApp = this.target;
            VideoTrackSelector selector = webApp.trackSelector;
            if (selector != null) {
               TrackParameters current;
               synchronized (selector.lock) {
                  current = selector.parameters;
               }

               TrackParametersBuilder builder = new TrackParametersBuilder(current);
               String quality = this.value;
               byte choice = -1;
               // This hashCode switch with equals checks maps the label to choice 0 to 4 for 4K,
               // 2K, 1080p, 720p and AUTO. Any other text, including a different case such as
               // "auto", keeps -1.
               switch (quality.hashCode()) {
                  case 1625:
                     if (quality.equals("2K")) {
                        choice = 1;
                     }
                     break;
                  case 1687:
                     if (quality.equals("4K")) {
                        choice = 0;
                     }
                     break;
                  case 1688155:
                     if (quality.equals("720p")) {
                        choice = 3;
                     }
                     break;
                  case 2020783:
                     if (quality.equals("AUTO")) {
                        choice = 4;
                     }
                     break;
                  case 46737913:
                     if (quality.equals("1080p")) {
                        choice = 2;
                     }
               }

               // supports4K is read from the interface, not from the selector, and only changes
               // the 4K and AUTO branches.
               boolean supports4K = webApp.supports4K;
               switch (choice) {
                  // Each fixed choice sets a window of sizes plus a bitrate cap. For example, 2K
                  // allows 1920x1080 up to 2560x1440 at 30 Mbps.
                  case 0:
                     if (supports4K) {
                        builder.maxVideoWidth = 3840;
                        builder.maxVideoHeight = 2160;
                        builder.minVideoWidth = 2560;
                        builder.minVideoHeight = 1440;
                        builder.maxVideoBitrate = 60000000;
                        // Only this branch sets a preferred MIME list (HEVC). Branches 1 to 3
                        // leave whatever list the current parameters hold.
                        builder.preferredVideoMimeTypes = ImmutableList.copyOf(new String[]{"video/hevc"});
                     } else {
                        // Without 4K support the stored label becomes "1080p" and the 1080p limits
                        // apply, so a "4K" request ends as 1080p.
                        webApp.quality = "1080p";
                        builder.maxVideoWidth = 1920;
                        builder.maxVideoHeight = 1080;
                        builder.minVideoWidth = 1280;
                        builder.minVideoHeight = 720;
                        builder.maxVideoBitrate = 15000000;
                     }
                     break;
                  case 1:
                     builder.maxVideoWidth = 2560;
                     builder.maxVideoHeight = 1440;
                     builder.minVideoWidth = 1920;
                     builder.minVideoHeight = 1080;
                     builder.maxVideoBitrate = 30000000;
                     break;
                  case 2:
                     builder.maxVideoWidth = 1920;
                     builder.maxVideoHeight = 1080;
                     builder.minVideoWidth = 1280;
                     builder.minVideoHeight = 720;
                     builder.maxVideoBitrate = 15000000;
                     break;
                  case 3:
                     builder.maxVideoWidth = 1280;
                     builder.maxVideoHeight = 720;
                     builder.minVideoWidth = 854;
                     builder.minVideoHeight = 480;
                     builder.maxVideoBitrate = 8000000;
                     break;
                  default:
                     // AUTO and unknown values: no size cap, except 1080p on devices without 4K support.
                     builder.maxVideoWidth = Integer.MAX_VALUE;
                     builder.maxVideoHeight = Integer.MAX_VALUE;
                     // A minimum, bitrate cap or codec preference left from an earlier choice is cleared.
                     builder.minVideoWidth = 0;
                     builder.minVideoHeight = 0;
                     builder.maxVideoBitrate = Integer.MAX_VALUE;
                     builder.preferredVideoMimeTypes = ImmutableList.of();
                     builder.exceedVideoConstraints = true;
                     builder.allowMixedMimeTypes = true;
                     builder.allowNonSeamlessAdaptiveness = true;
                     if (!supports4K) {
                        builder.maxVideoWidth = 1920;
                        builder.maxVideoHeight = 1080;
                     }
               }

               // The new parameters replace the old ones in one setParameters call, then the page
               // gets the updated quality info. A null selector skips both.
               webApp.trackSelector.setParameters(new TrackParameters(builder));
               webApp.sendVideoQualityInfo();
            }

            return;
         }
         default: {
            WebAppInterface webApp = this.target;
            String url = this.value;
            // A null or empty URL falls through to resume. A non-empty URL with no player does
            // nothing.
            if (url != null && !url.isEmpty()) {
               VideoPlayer player = webApp.player;
               if (player == null) {
                  return;
               }

               // This is the same stop, detach, set source, re-attach, prepare sequence as
               // StartPlaybackRunnable's kind 0, but without a seek, so the new item plays from
               // its default start.
               player.stop();
               webApp.player.removeListener(webApp.holder);
               webApp.player.setPlayWhenReady(false);
               try {
                  MediaSource source = webApp.buildMediaSource(Uri.parse(WebAppInterface.resolveRedirect(url)));
                  webApp.player.setMediaSource(source);
                  webApp.player.listeners.add(webApp.holder);
                  webApp.player.prepare();
                  webApp.player.setPlayWhenReady(true);
                  return;
               } catch (Exception e) {
                  Log.e("WebAppInterface", "Error playing media", e);
                  return;
               }
            }

            // Without a URL, playback just resumes.
            if (webApp.player != null) {
               webApp.player.setPlayWhenReady(true);
            }
         }
      }
   }
}
