/*
 * Forwards each page-progress value reported by the platform to the view's listener, and drops it
 * while no listener is set.
 */
package de.norlalin.htd.android.lib.s3d;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Passes the loading progress of the {@link S3DWebView}'s page on to its listener.
 */
class S3DWebChromeClient extends WebChromeClient {

    private final S3DWebView webView;

    S3DWebChromeClient(S3DWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // The listener is read from the view on every call, so a listener set after loading
        // started still gets the later values, which run from 0 to 100.
        if (webView.authorizationListener != null) {
            webView.authorizationListener.onAuthorizationWebPageLoadingProgressChanged(newProgress);
        }
    }
}
