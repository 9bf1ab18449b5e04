/*
 * Passes each WebView load progress value to the fragment's progress bar, then lets the base
 * WebChromeClient handle the event too.
 */
package de.norlalin.htd.android.lib;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class ProgressWebChromeClient extends WebChromeClient {
    final  WebViewFragment fragment;

    ProgressWebChromeClient(WebViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        fragment.updateProgress(newProgress);
        super.onProgressChanged(view, newProgress);
    }
}
