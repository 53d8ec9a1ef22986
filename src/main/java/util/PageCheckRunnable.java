package util;

import android.webkit.WebView;

import app.player.MemoryCheckingWebClient;

/**
 * Runs the client's page-finished memory check on the given WebView, once a page has had time to
 * load.
 */
public final class PageCheckRunnable implements Runnable {
   public final int kind;
   public final MemoryCheckingWebClient client;
   public final WebView view;

   public PageCheckRunnable(MemoryCheckingWebClient client, WebView view, int kind) {
      this.kind = kind;
      this.client = client;
      this.view = view;
   }

   @Override
   public final void run() {
      // Uses the view's URL at run time. That can differ from the page that scheduled the check,
      // or be null.
      this.client.onPageFinished(this.view, this.view.getUrl());
   }
}
