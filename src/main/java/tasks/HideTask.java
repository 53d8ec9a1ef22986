package tasks;

import app.player.SeekRunnable;
import app.player.WebAppInterface;

import playback.VideoPlayer;

/**
 * The position updater: each run stores the player's position, reports it to the page and runs
 * again after the device profile's update interval.
 */
public final class HideTask implements Runnable {
   public final WebAppInterface jsOwner;

   public HideTask(WebAppInterface jsOwner) {
      this.jsOwner = jsOwner;
   }

   @Override
   public final void run() {
      WebAppInterface webApp = this.jsOwner;
      VideoPlayer player = webApp.player;
      // Once the player is null the loop ends and is never reposted, and nothing here restarts it.
      if (player != null) {
         webApp.position = player.getCurrentPosition();
         // SeekRunnable kind 1 gets this task, not the page object, along with the stored
         // position.
         webApp.runOnUi(new SeekRunnable(1, webApp.position, this));
         // The field named cacheSize holds the update interval.
         webApp.handler.postDelayed(this, webApp.cacheSize);
      }
   }
}
