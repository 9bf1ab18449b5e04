/*
 * Decides which links leave the WebView. Any link that is not http or https, or that contains
 * ".pdf", goes to another app through a VIEW intent; the rest load in place.
 */
package de.norlalin.htd.android.lib;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

class UrlOverrideWebViewClient extends WebViewClient {
    final WebViewFragment fragment;

    UrlOverrideWebViewClient(WebViewFragment webViewFragment) {
        this.fragment = webViewFragment;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // && binds tighter than ||, so a tel: link and an https link containing ".pdf" both go
        // out, while a plain https page returns false and stays in the WebView.
        if (!url.startsWith("http:") && !url.startsWith("https:") || url.contains(".pdf")) {
            final Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            try {
                if (url.contains(".pdf")) {
                    viewIntent.setDataAndType(Uri.parse(url), "application/pdf");
                }
                fragment.startActivity(viewIntent);
            } catch (final ActivityNotFoundException e) {
                // Only PDF links get a toast when no app can open them. In either case true is
                // returned, so the WebView does not load the link itself.
                if (url.contains(".pdf")) {
                    Toast.makeText(fragment.getActivity(), fragment.getText(R.string.err_kein_pdf_viewer), Toast.LENGTH_LONG).show();
                }
            }

            return true;
        }
        return false;
    }
}
