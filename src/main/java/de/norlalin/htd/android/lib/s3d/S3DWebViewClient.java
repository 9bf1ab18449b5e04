/*
 * Watches the page loads of the 3-D Secure view. Every finished page marks the view ready, and a
 * page whose URL begins with the redirect address gets a script that passes its full HTML to the
 * script interface.
 */
package de.norlalin.htd.android.lib.s3d;

import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Page events of the {@link S3DWebView}: once the page at the redirect address has loaded, its
 * HTML goes to the view's script interface; load errors go to the listener.
 */
class S3DWebViewClient extends WebViewClient {

    private final S3DWebView webView;

    S3DWebViewClient(S3DWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Set for every finished page, including pages that are not the redirect target.
        webView.ready = true;
        // A prefix match, so the redirect address followed by a query string also matches; while
        // no redirect address is set, nothing is injected.
        if (!TextUtils.isEmpty(webView.redirectUrl) && url != null && url.startsWith(webView.redirectUrl)) {
            // Loading a javascript: URL runs the script in the current page; jsInterfaceName must
            // equal the name the interface was added to the view under.
            view.loadUrl("javascript:window." + S3DWebView.jsInterfaceName
                    + ".processHTML(document.documentElement.outerHTML);");
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (webView.authorizationListener != null) {
            webView.authorizationListener.onAuthorizationWebPageLoadingError(errorCode, description, failingUrl);
        }
    }
}
