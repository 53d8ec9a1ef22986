package app.player;

import org.json.JSONObject;

/**
 * Replies to a page request: kind 1 with a result, kind 0 with an error; both arguments are sent as
 * JavaScript string literals.
 */
public final class ResultRunnable implements Runnable {
   public final int kind;
   public final WebAppInterface webApp;
   public final String callbackId;
   public final String text;

   public ResultRunnable(WebAppInterface webApp, String callbackId, String text, int kind) {
      this.kind = kind;
      this.webApp = webApp;
      this.callbackId = callbackId;
      this.text = text;
   }

   @Override
   public final void run() {
      // Any kind other than 1 goes to the error function, not only 0.
      String function = this.kind == 1 ? "window.onAndroidResult(" : "window.onAndroidError(";
      // quote escapes quotes, backslashes and line breaks, so the id and text each arrive as one
      // string argument.
      this.webApp.webView.evaluateJavascript(function + JSONObject.quote(this.callbackId) + ", " + JSONObject.quote(this.text) + ");", null);
   }
}
