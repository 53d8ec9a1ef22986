/*
 * Carries a position to one of two places, chosen by kind. Kind 0 seeks the WebAppInterface's
 * player, and any other kind sends the position to the page through window.setCurrentTime. The
 * owner's type must match kind.
 */
package app.player;

import playback.BasePlayer;

import tasks.HideTask;

public final class SeekRunnable implements Runnable {
   public final int kind;
   public final Object owner;
   public final long position;

   public SeekRunnable(int kind, long position, Object owner) {
      this.kind = kind;
      this.owner = owner;
      this.position = position;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            BasePlayer player = ((WebAppInterface)this.owner).player;
            // With a null player the seek does nothing.
            if (player != null) {
               player.seekTo(this.position);
            }
            break;
         default:
            StringBuilder script = new StringBuilder();
            script.append("window.setCurrentTime(");
            script.append(this.position);
            script.append(");");
            ((WebAppInterface)((HideTask)this.owner).jsOwner).webView.evaluateJavascript(script.toString(), null);
      }

   }
}
