/*
 * WebView client that keeps ordinary links inside the same WebView and hands links ending in
 * ".pdf" to another app through an ACTION_VIEW intent. In one case it first asks the user through
 * a dialog: when no PDF viewer is installed and exactly one app handles the plain URL. In that
 * case the view and intent are kept in fields until PdfDialogListener calls launchPendingIntent.
 * If no activity can handle the intent, a toast shows the err_kein_pdf_viewer text.
 */
package de.norlalin.htd.android.lib.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;

public class PdfWebViewClient extends WebViewClient {

    private View webView;
    private Intent pendingIntent;

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        AppLog.debug("HtdWebViewClient", failingUrl);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        AppLog.debug("HtdWebViewClient", host);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The test is only on the URL's ending, so a PDF link with a query string or fragment is
        // loaded in the WebView instead.
        if (url.endsWith(".pdf")) {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), "application/pdf");
            PackageManager packageManager = view.getContext().getPackageManager();

            // No activity accepts the application/pdf type, so the code falls back to opening the
            // bare URL.
            if(!(packageManager.queryIntentActivities(intent, 0).size()>0)) {

                // setData clears the type that setDataAndType set, so the intent becomes a plain
                // view of the URL.
                intent.setData(Uri.parse(url));
                if(packageManager.queryIntentActivities(intent, 0).size()==1) {

                    // exactly one handler for http urls
                    this.webView = view;
                    this.pendingIntent = intent;
                    InfoDialogs.showNightTimetableOpen(view.getContext(), new PdfDialogListener(this));
                } else {
                    // When zero or several apps handle the URL, it is started directly. With
                    // several, the system lets the user choose; with none, the catch shows the
                    // toast.
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(view.getContext(), view.getContext().getText(R.string.err_kein_pdf_viewer),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(view.getContext(), view.getContext().getText(R.string.err_kein_pdf_viewer),
                            Toast.LENGTH_LONG).show();
                }
            }

        } else {
            // Any other URL is loaded in the same view. Returning true tells the WebView that this
            // client handled the navigation itself.
            view.loadUrl(url);
        }
        return true;
    }

    /**
     * Starts the stored intent if both the view and the intent are set, then clears both fields. A
     * second call, or a call without a pending dialog, therefore does nothing.
     */
    final void launchPendingIntent() {
        if (webView != null && pendingIntent != null) {
            try {
                webView.getContext().startActivity(pendingIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(webView.getContext(), webView.getContext().getText(R.string.err_kein_pdf_viewer),
                        Toast.LENGTH_LONG).show();
            }
        }
        webView = null;
        pendingIntent = null;
    }


}
