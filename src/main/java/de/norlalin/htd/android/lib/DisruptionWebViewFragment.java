/*
 * Displays one disruption message in a WebView, using its URL and falling back to its HTML
 * content. The constructor copies both values from the message, and onCreateView finds the
 * progress bar and web view. onActivityCreated then wires the clients and starts the load, so it
 * depends on the views already existing. Page progress comes back through WebViewProgressClient,
 * which calls setProgress to move the bar and hide it at 100.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import de.norlalin.htd.android.lib.ausk.AuskunftMessage;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.PdfWebViewClient;
import de.norlalin.htd.android.lib.util.StringUtils;

public class DisruptionWebViewFragment extends BaseFragment
{
	/**
	 * Default header text; setTitle can replace it before the fragment is shown, and onResume puts
	 * it into the header.
	 */
	private String title = "Störungsmeldung";
	private String url = null;
	private String htmlData = null;
	private ProgressBar progressBar = null;
	private WebView webView = null;

	private PdfWebViewClient webClient = null;

	@Deprecated
	public DisruptionWebViewFragment(AuskunftMessage message)
	{
		url = message.getUrl();
		htmlData = message.getHtmlContent();
	}

	//
	// BaseFragment implementations
	//

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.frag_webview, container, false);

		//------------------------------------------------------------
		//init progres bar
		//------------------------------------------------------------
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		progressBar.setMax(100);
		progressBar.setVisibility(View.VISIBLE);

		//------------------------------------------------------------
		//init webview
		//------------------------------------------------------------
		webView = (WebView) v.findViewById(R.id.webView1);

		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		AppLog.debug("StoerungsMeldungenWebView", "onActivityCreated");

	    webClient = new PdfWebViewClient();
		// The chrome client sends load progress back into this fragment's setProgress.
		webView.setWebChromeClient(new WebViewProgressClient(this));
		webView.setWebViewClient(webClient);
		webView.getSettings().setJavaScriptEnabled(true);
		progressBar.setProgress(0);
		progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_webview));

		// Load the url if available, otherwise the html data
		if (StringUtils.hasText(url))
		{
			webView.loadUrl(url);
		} else
		{
			// With a null base URL, the stored HTML is rendered as UTF-8 text/html; this branch
			// also runs when the URL is null or empty.
			webView.loadDataWithBaseURL(null, htmlData, "text/html", "utf-8", null);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		AppLog.debug("StoerungsMeldungenWebView", "onAttach()");
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		AppLog.verbose("StoerungsMeldungenWebView", "onResume");
		updateHeader(title);
	}

	@Override
	public BaseFragment reset()
	{
		return this;
	}

	@Override
	protected String getTAG()
	{
		return "StoerungsMeldungenWebView";
	}

	/*
	 * Setter Methods
	 */
	public void setTitle(String newTitle)
	{
		title = newTitle;
	}

	/**
	 * WebViewProgressClient calls this with values from 0 to 100. Because the maximum is 100, a
	 * value of 60 only moves the bar, while 100 also sets it to GONE.
	 */
	public void setProgress(int progress)
	{
	    progressBar.setProgress(progress);
	    // hide the progress bar once it is complete
	    if (progress >= progressBar.getMax()) {
	      progressBar.setVisibility(View.GONE);
	    }
	  }
}
