package app.player;

/**
 * kind 7 sets the next of the given aspect ratios on the video frame; any other kind tells the page
 * the video quality, from a JSON object.
 */
public final class PlayerViewRunnable implements Runnable {
   public final int kind;
   public final WebAppInterface webApp;
   public final Object value;

   public PlayerViewRunnable(WebAppInterface webApp, Object value, int kind) {
      this.kind = kind;
      this.webApp = webApp;
      this.value = value;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 7:
            // For kind 7, value must be a float array longer than the current mode. aspectRatio
            // always passes four, so mode cycles 0 to 3.
            float[] ratios = (float[])this.value;
            webApp.videoView.setAspectRatio(ratios[webApp.mode]);
            // mode holds the index of the ratio the next call sets.
            webApp.mode = (webApp.mode + 1) % ratios.length;
            break;
         default:
            // For other kinds, the toString of value is put into the script unquoted, so it must
            // already be valid JavaScript, such as a JSONObject.
            webApp.webView.evaluateJavascript("window.onVideoQualityChanged(" + this.value + ");", null);
      }
   }
}
