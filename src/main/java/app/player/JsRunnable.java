/*
 * Runs one of two fixed scripts in the activity's WebView, chosen by kind. PlayerListener posts
 * kind 1 with runOnUiThread, and WebView calls belong on the UI thread.
 */
package app.player;

import com.Obvivia.myapplication.MainActivity;

public final class JsRunnable implements Runnable {
   public final int kind;
   public final MainActivity activity;

   public JsRunnable(MainActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            String script = "var event = new KeyboardEvent('keydown', {key: 'BACK', keyCode: 8});document.body.dispatchEvent(event);";
            this.activity.webView.evaluateJavascript(script, null);
            break;
         // Every kind other than 0 lands here. The && guard makes the call do nothing when the
         // page defines no videoQualityLimited.
         default:
            script = "window.videoQualityLimited && window.videoQualityLimited('1080p');";
            this.activity.webView.evaluateJavascript(script, null);
      }
   }
}
