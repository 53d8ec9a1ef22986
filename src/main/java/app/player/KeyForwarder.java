/*
 * Forwards key presses from a view to the page in the activity's WebView as synthetic keydown
 * events on window. Only the down action is handled, and the listener never consumes the event, so
 * the view's own key handling still runs.
 */
package app.player;

import android.view.KeyEvent;
import android.view.View;

import com.Obvivia.myapplication.MainActivity;

public final class KeyForwarder implements View.OnKeyListener {
   public final MainActivity activity;

   public KeyForwarder(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final boolean onKey(View view, int keyCode, KeyEvent event) {
      // Action 0 is KeyEvent.ACTION_DOWN. Ignoring up events sends one script per press, or one
      // per repeat while the key is held.
      if (event.getAction() == 0) {
         Integer code = keyCode;
         Integer which = keyCode;
         int defaultValue = MainActivity.DEFAULT_VALUE;
         MainActivity activity = this.activity;
         String keyName;
         // Android key codes map to DOM key names: 4 is BACK, 19 to 22 are the D-pad arrows and 23
         // is the D-pad center.
         switch (keyCode) {
            case 4:
               keyName = "Escape";
               break;
            case 19:
               keyName = "ArrowUp";
               break;
            case 20:
               keyName = "ArrowDown";
               break;
            case 21:
               keyName = "ArrowLeft";
               break;
            case 22:
               keyName = "ArrowRight";
               break;
            case 23:
               keyName = "Enter";
               break;
            default:
               keyName = "Unknown";
         }

         // keyCode and which carry the Android code, not a DOM code, and the name goes into code.
         // For example, D-pad center sends keyCode 23, which 23, code 'Enter'.
         String script = String.format("window.dispatchEvent(new KeyboardEvent('keydown', {keyCode: %d, which: %d, code: '%s'}));", code, which, keyName);
         activity.webView.evaluateJavascript(script, null);
      }

      return false;
   }
}
