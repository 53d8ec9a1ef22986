/*
 * One Player.Listener class serves two kinds of owner. Kind 0 casts target to MainActivity and
 * reacts only to video size changes. Any other kind casts target to WebAppInterface and turns
 * playback state, errors, size changes, cues and play/pause into updates of that interface's
 * fields and scripts in its WebView. Callbacks that only read kind do nothing for either kind. The
 * target's type must match kind, or the casts throw ClassCastException.
 */
package app.player;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Player.PositionInfo;
import androidx.media3.common.Timeline;
import androidx.media3.common.VideoSize;

import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.Obvivia.myapplication.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.List;

import tasks.HideTask;
import common.AppLog;
import optimizer.ExoPlayerOptimizer;
import tracks.TrackParameters;
import tracks.TrackParametersBuilder;
import tracks.VideoTrackSelector;
import html.HtmlWriter;

public final class PlayerListener implements Player.Listener {
   /**
    * Selects the owner type and behaviour: 0 means MainActivity, and anything else means
    * WebAppInterface.
    */
   public final int kind;
   public final Object target;

   public PlayerListener(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onRepeatModeChanged(int mode) {
      int kind = this.kind;
   }

   @Override
   public final void onPlaybackStateChanged(int state) {
      switch (this.kind) {
         case 0:
            break;
         default:
            WebAppInterface webApp = (WebAppInterface)this.target;
            // States 3 and 4 each post a different script (errors arrive in onPlayerError); only 3
            // marks the interface ready.
            if (state == 3) {
               webApp.ready = true;
               webApp.runOnUi(new ScriptEvalTask(this, 0));
            } else if (state == 4) {
               webApp.ready = false;
               webApp.runOnUi(new ScriptEvalTask(this, 1));
            }
      }
   }

   @Override
   public final void onMediaItemTransition(MediaItem mediaItem, int reason) {
      int kind = this.kind;
   }

   public final void onMediaItemChanged(MediaItem item) {
      int kind = this.kind;
   }

   public final void onCueGroupChanged(CueGroup cueGroup) {
      int kind = this.kind;
   }

   @Override
   public final void onMediaMetadataChanged(MediaMetadata metadata) {
      int kind = this.kind;
   }

   @Override
   public final void onPlaybackSuppressionReasonChanged(int reason) {
      int kind = this.kind;
   }

   @Override
   public final void onVideoSizeChanged(VideoSize videoSize) {
      switch (this.kind) {
         case 0: {
            int width = videoSize.width;
            int height = videoSize.height;
            AppLog.info("Video", "Résolution détectée: " + width + "x" + height);
            int detectedWidth = videoSize.width;
            MainActivity activity = (MainActivity)this.target;
            // A frame counts as 4K when either dimension reaches 4K. For example, 3840x1600 sets
            // reduceVideoQuality because of its width, while 2560x1440 clears it.
            if (detectedWidth < 3840 && height < 2160) {
               activity.reduceVideoQuality = false;
            } else {
               activity.reduceVideoQuality = true;
               AppLog.info("MainActivity", "Ajustement des paramètres pour vidéo 4K");
               // Only devices without ExoPlayerOptimizer.supports4K get their track selection
               // limited. On other devices the flag is set but the parameters stay as they are.
               if (!ExoPlayerOptimizer.supports4K(activity)) {
                  AppLog.warn("MainActivity", "Limitation de la résolution - appareil non compatible 4K");
                  VideoTrackSelector selector = activity.trackSelector;
                  TrackParameters current;
                  // The current parameters are read under the selector's lock, then copied into a
                  // builder so every setting not overwritten below is kept.
                  synchronized (selector.lock) {
                     current = selector.parameters;
                  }

                  // Cap playback at 1080p on devices without 4K support.
                  TrackParametersBuilder builder = new TrackParametersBuilder(current);
                  builder.maxVideoWidth = 1920;
                  builder.maxVideoHeight = 1080;
                  builder.maxVideoBitrate = 15000000;
                  TrackParameters limited = new TrackParameters(builder);
                  activity.trackSelector.setParameters(limited);
                  // Kind 1 of JsRunnable calls the page's videoQualityLimited with '1080p', if the
                  // page defines it.
                  activity.runOnUiThread(new JsRunnable(activity, 1));
               }
            }

            return;
         }
         default: {
            WebAppInterface webApp = (WebAppInterface)this.target;
            webApp.videoFormat = videoSize;
            WebAppInterface.sendPositionUpdate(webApp);
            int width = videoSize.width;
            int height = videoSize.height;
            String quality;
            // Either dimension is enough for a label, and tests run from 4K down. So 2560x1080 is
            // "2K" through its width, and 1440x1080 is "1080p" through its height.
            if (width >= 3840 || height >= 2160) {
               quality = "4K";
            } else if (width >= 2560 || height >= 1440) {
               quality = "2K";
            } else if (width >= 1920 || height >= 1080) {
               quality = "1080p";
            } else if (width >= 1280 || height >= 720) {
               quality = "720p";
            } else {
               quality = "SD";
            }

            // The page is told only when automatic quality is on and the label changed. A null
            // stored quality counts as changed.
            if (!quality.equals(webApp.quality) && webApp.autoQuality) {
               webApp.quality = quality;
               webApp.sendVideoQualityInfo();
            }

            return;
         }
      }
   }

   @Override
   public final void onSurfaceSizeChanged(int width, int height) {
      int kind = this.kind;
   }

   @Override
   public final void onTimelineChanged(Timeline timeline, int reason) {
      int kind = this.kind;
   }

   @Override
   public final void onIsLoadingChanged(boolean isLoading) {
      int kind = this.kind;
   }

   @Override
   public final void onPlayerError(PlaybackException error) {
      int kind = this.kind;
      switch (kind) {
         case 0:
            break;
         default:
            WebAppInterface webApp = (WebAppInterface)this.target;
            // ready is cleared before ScriptEvalTask 2 is posted, and onIsPlayingChanged checks
            // that flag before showing video.
            webApp.ready = false;
            webApp.runOnUi(new ScriptEvalTask(this, 2));
      }
   }

   @Override
   public final void onShuffleModeEnabledChanged(boolean enabled) {
      int kind = this.kind;
   }

   @Override
   public final void onCues(List cues) {
      int kind = this.kind;
   }

   @Override
   public final void onPositionDiscontinuity(PositionInfo oldPosition, PositionInfo newPosition, int reason) {
      int kind = this.kind;
   }

   @Override
   public final void onCues(CueGroup cueList) {
      switch (this.kind) {
         case 0:
            break;
         default:
            boolean empty = cueList.cues.isEmpty();
            WebAppInterface webApp = (WebAppInterface)this.target;
            // An empty cue group clears subtitles by passing an empty JS string literal.
            if (empty) {
               webApp.webView.evaluateJavascript("window.setCues('');", null);
               break;
            }

            try {
               StringWriter writer = new StringWriter();
               // All cues of the group go into one shared StringWriter through HtmlWriter, so the
               // page gets one setCues call per group. A cue with a bitmap uses the bitmap and
               // ignores its text, and a cue with neither adds nothing.
               for (int index = 0; index < cueList.cues.size(); ++index) {
                  if (((Cue)cueList.cues.get(index)).bitmap != null) {
                     ByteArrayOutputStream stream = new ByteArrayOutputStream();
                     int jpegQuality;
                     // Image cues use JPEG quality 80 while the interface's quality label is "4K",
                     // and 60 otherwise.
                     if (webApp.quality.equals("4K")) {
                        jpegQuality = 80;
                     } else {
                        jpegQuality = 60;
                     }

                     Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                     ((Cue)cueList.cues.get(index)).bitmap.compress(format, jpegQuality, stream);
                     // Base64 flag 2 is NO_WRAP, which keeps line breaks out of the data URI
                     // inside the generated script.
                     String encoded = Base64.encodeToString(stream.toByteArray(), 2);
                     HtmlWriter imageWriter = new HtmlWriter(writer);
                     StringBuilder html = new StringBuilder();
                     html.append("<img class='inline-block' src='data:image/jpeg;base64,");
                     html.append(encoded);
                     html.append("'/>");
                     imageWriter.write(html.toString());
                  } else if (((Cue)cueList.cues.get(index)).text != null) {
                     HtmlWriter textWriter = new HtmlWriter(writer);
                     CharSequence text = ((Cue)cueList.cues.get(index)).text;
                     textWriter.write(text.toString());
                  }
               }

               // The writer's text is placed between the parentheses as is, with no quotes added,
               // unlike the empty case above.
               webApp.webView.evaluateJavascript("window.setCues(" + writer + ");", null);
            } catch (Exception e) {
               Log.e("WebAppInterface", "Error processing subtitles", e);
            }
      }
   }

   @Override
   public final void onPlaylistMetadataChanged(MediaMetadata metadata) {
      int kind = this.kind;
   }

   @Override
   public final void onPlaybackParametersChanged(PlaybackParameters parameters) {
      int kind = this.kind;
   }

   @Override
   public final void onDeviceVolumeChanged(int volume, boolean muted) {
      int kind = this.kind;
   }

   @Override
   public final void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
      int kind = this.kind;
   }

   @Override
   public final void onIsPlayingChanged(boolean playing) {
      switch (this.kind) {
         case 0:
            break;
         default:
            WebAppInterface webApp = (WebAppInterface)this.target;
            // When playback stops or the interface is not ready, any pending hideTask is removed
            // and nothing else happens.
            if (!playing || !webApp.ready) {
               webApp.handler.removeCallbacks(webApp.hideTask);
               return;
            }

            Handler handler = webApp.handler;
            HideTask hideTask = webApp.hideTask;
            // Removing the task first keeps repeated play events from queuing the same task twice.
            handler.removeCallbacks(hideTask);
            handler.post(hideTask);
            WebAppInterface.sendPositionUpdate(webApp);
            // 0 is View.VISIBLE, so the video view is shown only once playback has started and the
            // interface is ready.
            webApp.videoView.setVisibility(0);
      }
   }
}
