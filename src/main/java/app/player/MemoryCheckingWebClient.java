/*
 * Watches page loads in a WebView. When a page finishes and less than 100 MiB of heap remains, it
 * asks ExoPlayerOptimizer to reclaim memory. Each page start schedules a PageCheckRunnable three
 * seconds later.
 */
package app.player;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Obvivia.myapplication.MainActivity;

import optimizer.ExoPlayerOptimizer;
import util.PageCheckRunnable;

public final class MemoryCheckingWebClient extends WebViewClient {
   public final MainActivity activity;

   public MemoryCheckingWebClient(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);

      try {
         Runtime runtime = Runtime.getRuntime();
         // Memory still available to the heap: max minus (total - free).
         if (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory() >= 104857600L) {
            return;
         }
      } catch (Exception e) {
         Log.e("PerformanceOptimizer", "Error checking memory", e);
         return;
      }

      ExoPlayerOptimizer.reclaimMemory();
   }

   @Override
   public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      (new Handler()).postDelayed(new PageCheckRunnable(this, view, 6), 3000L);
   }
}
