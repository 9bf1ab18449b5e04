/*
 * Forwards WebView load progress to the disruption fragment's progress bar, then passes it on to
 * the base chrome client.
 */
package de.norlalin.htd.android.lib;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class WebViewProgressClient extends WebChromeClient {

    /**
     * The current disruption view fragment.
     */
    final DisruptionWebViewFragment fragment;

    WebViewProgressClient(DisruptionWebViewFragment setFragment) {
      fragment = setFragment;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      // Values run from 0 to 100, and 100 makes the fragment hide its bar.
      fragment.setProgress(newProgress);
      super.onProgressChanged(view, newProgress);
    }
  }
