/*
 * Bridge object for page script: the script calls processHTML with the page markup, and the work
 * moves to the view's thread.
 */
package de.norlalin.htd.android.lib.s3d;

import android.webkit.JavascriptInterface;

/**
 * The script interface of the {@link S3DWebView}: the page hands its HTML here, and the view reads
 * MD and PaRes from it on the UI thread.
 */
class S3DJavascriptInterface {

    private final S3DWebView webView;

    S3DJavascriptInterface(S3DWebView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public void processHTML(final String html) {
        // Script interface methods run on a background thread of the web view, so the HTML is
        // posted to the view's thread before handleAuthPage touches it.
        webView.post(() -> webView.handleAuthPage(html));
    }
}
