/*
 * Downloads the themed routes XML, by default from the configured changelog URL, and parses it
 * into a list of ThemedRouteInfo. Parsing happens on response, and then the listener is notified.
 * The list is filled in place by the handler and returned by getThemedRouteInfos().
 */
package com.ixvatro.MDVCyclePlanner.http.cycle;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;

import java.util.ArrayList;

public class ThemedRoutesRequest extends HttpGetRequest implements IHttpListener {

	private ThemedRoutesResponseHandler handler;
	/**
	 * The same list object is passed to every handler, so each response appends to it without
	 * clearing.
	 */
	private final ArrayList<ThemedRoutesResponseHandler.ThemedRouteInfo> themedRouteInfos = new ArrayList<ThemedRoutesResponseHandler.ThemedRouteInfo>();
	private final IHttpListener listener;

	private String url;

	/**
	 * Uses the changeLog url for looking through the records
	 */
	public ThemedRoutesRequest(IHttpListener listener) {
		this.listener = listener;
	}

	public ThemedRoutesRequest(String url, IHttpListener listener) {
		this.listener = listener;
		this.url = url;
	}

	@Override
	public String generateUrl() {
		StringBuffer sb = new StringBuffer();
		// An explicit URL from the constructor takes precedence over the configured changelog URL.
		if (url != null) {
			sb.append(url);
		}
		else {
			sb.append(AppConfig.getInstance().CyclePaths_ChangelogUrl);
		}
		return sb.toString();
	}

	public ArrayList<ThemedRoutesResponseHandler.ThemedRouteInfo> getThemedRouteInfos() {
		return themedRouteInfos;
	}

	@Override
	public void onAborted(HttpRequest request) {
		if (listener != null) {
			listener.onAborted(request);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		// Responses that arrive while the request is inactive are dropped, and the listener is not
		// called.
		if (isActive()) {
			handler = new ThemedRoutesResponseHandler(themedRouteInfos);
			byte[] response = HttpRequest.readStreamToArray(request.getInputStream());
			HttpRequest.parseXmlResponse(response, handler);
			// The return code is set before the listener is notified, so the listener can read it.
			setReturnCode(request.getReturnCode());
			if (listener != null) {
				listener.onResponseReceived(this);
			}
		}
	}

	@Override
	public void start() {
		String url = generateUrl();
		setActive(true);
		HttpRequest.request(url, this);
	}

}
