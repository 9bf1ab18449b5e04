/*
 * Shows either a web page URL or a raw HTML string, both passed as extras of the launching intent,
 * inside a WebView, with the optional "label" extra as the action bar text. onCreate installs a
 * WebViewClient before loading anything. On a failed ".html" load it blanks the view and shows a
 * dialog. Links that are "tel:", "mailto:" or ".pdf" go to other apps instead of loading in the
 * view. showHint builds its dialog inside runOnUiThread, so it can be called from WebView
 * callbacks.
 */
package com.ixvatro.template;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.ActionBarController;

@SuppressLint("SetJavaScriptEnabled")
public class HtmlViewer extends Activity {

    private WebView webView;
    protected ActionBarController actionBarController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before any content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.html_viewer);
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only failures of URLs ending in ".html" get the dialog. For example, a failed
                // "page.html" shows it, while a failed "logo.png" falls through to the default
                // handling.
                if (failingUrl.endsWith(".html")) {
                    // Loading about:blank replaces whatever the failed load left in the view, so
                    // the dialog appears over an empty page.
                    webView.loadUrl("about:blank");
                    showHint(I18n.get("Error_NoConnectionToServer.Header"),
                            I18n.get("Error_NoConnectionToServer.Description"));
                } else {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                if (error.hasError(SslError.SSL_EXPIRED) || error.hasError(SslError.SSL_IDMISMATCH)
                    || error.hasError(SslError.SSL_INVALID) || error.hasError(SslError.SSL_NOTYETVALID)
                    || error.hasError(SslError.SSL_UNTRUSTED) || error.hasError(SslError.SSL_DATE_INVALID)
                    ) {
                    handler.cancel();

                } else {
                    handler.proceed();
                }

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result = false;
                // Returning true tells the WebView the URL was consumed, so it does not navigate.
                // This also happens when no app could handle the link and the
                // ActivityNotFoundException was swallowed.
                if (url.startsWith("tel:") || url.startsWith("mailto:") || url.endsWith(".pdf")) {
                    Intent invoker = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(invoker);
                    } catch (ActivityNotFoundException e) {
                        // No app handles this link, so it is not opened.
                    }
                    result = true;
                } else {
                    // Every other URL keeps the default behaviour, so the WebView loads it itself.
                    result = super.shouldOverrideUrlLoading(view, url);
                }
                return result;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        // The extras bundle is dereferenced directly, so the launching intent must carry extras.
        // "pageToDisplay" wins over "htmlToDisplay", and with neither the view stays empty.
        String pageToDisplay = getIntent().getExtras().getString("pageToDisplay");
        if (pageToDisplay != null) {
            webView.loadUrl(pageToDisplay);
        } else {
            String htmlToDisplay = getIntent().getExtras().getString("htmlToDisplay");
            if (htmlToDisplay != null) {
                // With a null base URL, relative references in the markup have no real origin to
                // resolve against.
                webView.loadDataWithBaseURL(null, htmlToDisplay, "text/html", "utf-8", null);
            }
        }

        // Get header text from bundled information
        String label = getIntent().getExtras().getString("label");
        LinearLayout parent = (LinearLayout) findViewById(R.id.html_screen_root);
        actionBarController = new ActionBarController(parent, R.id.action_bar_icon, R.id.action_bar_title_text,
                R.id.action_bar_action_container);
        // clear() runs even when no "label" extra is given, so the bar then stays in its cleared
        // state.
        actionBarController.clear();
        if (label != null) {
            actionBarController.setText(label);
        }
    }

    /**
     * Callable from any thread, because the dialog is built and shown on the UI thread. The dialog
     * has a single "Ok" button with no listener, so pressing it only dismisses it.
     */
    protected void showHint(final String title, final String description) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dlg = new AlertDialog.Builder(HtmlViewer.this).setTitle(title).setMessage(description)
                        .setPositiveButton(I18n.get("Ok"), null).create();
                dlg.show();
            }
        });

    }

}
