/*
 * Shows a page in an embedded WebView with a progress bar. The caller sets the URL and header
 * through the setters before the fragment is displayed. onActivityCreated loads the URL once, if
 * it is not empty, and onResume reapplies the header each time. ProgressWebChromeClient feeds load
 * progress into updateProgress, and UrlOverrideWebViewClient sends non-web and PDF links to other
 * apps.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.PdfWebViewClient;
import de.norlalin.htd.android.lib.util.StringUtils;

/**
 * Opens URLs in an embedded WebView.
 */
public class WebViewFragment extends BaseFragment {
    private String header = "";

    private String url = "";

    private ProgressBar progressBar = null;

    private WebView webView = null;

    private PdfWebViewClient webViewClient = null;

    /**
     * This method gets called by the system to load and prepare the layout elements before {@link #onActivityCreated}.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.frag_webview, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // A maximum of 100 matches the 0 to 100 range that WebChromeClient reports, so
        // updateProgress can hide the bar when loading ends.
        progressBar.setMax(100);
        progressBar.setVisibility(View.VISIBLE);

        webView = (WebView) view.findViewById(R.id.webView1);

        return view;
    }

    /**
     * This method gets called by the system to prepare the layout elements after {@link #onCreateView}.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.debug("WebView", "onActivityCreated");

        webViewClient = new PdfWebViewClient();
        webView.setWebChromeClient(new ProgressWebChromeClient(this));
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDefaultTextEncodingName("");

        // Handles link clicks inside the page; its rules decide which links leave the WebView.
        webView.setWebViewClient(new UrlOverrideWebViewClient(this));

        progressBar.setProgress(0);
        progressBar.setProgressDrawable(getResources().getDrawable(
            R.drawable.progressbar_webview));

        // Calling setUrl after this point only stores the value; nothing in this class loads it
        // later.
        if (StringUtils.isNotEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        AppLog.debug("WebView", "onAttach()");
    }

    /**
     * This method is called when the system resumes from {@code onPause} and the header will be restored.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppLog.verbose("WebView", "onResume");
        updateHeader(header);
    }

    @Override
    public BaseFragment reset() {
        // Returns this same instance, keeping its URL and header.
        return this;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    protected String getTAG() {
        return "WebView";
    }

    public void updateProgress(int progress) {
        progressBar.setProgress(progress);

        // Once hidden at 100, the bar stays hidden for this view, since only onCreateView makes it
        // visible.
        if (progress >= progressBar.getMax()) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
