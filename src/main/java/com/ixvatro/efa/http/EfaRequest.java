/*
 * Subclasses supply generateUrl and read replies in onResponseReceived. This class relays the end
 * and aborts to its listener, passing itself rather than the inner HttpRequest as the argument. It
 * keeps the active flag and the return code in step with the inner request.
 */
package com.ixvatro.efa.http;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;

import java.util.HashMap;

/**
 * Base of the journey planner's GET requests that answer one IHttpListener: start() sends the URL
 * of generateUrl(); an abort, and the end a subclass reports with finish(), reach the listener
 * with the reply's return code.
 */
public abstract class EfaRequest extends HttpGetRequest implements IHttpListener {
	protected IHttpListener listener;

	protected EfaRequest(HashMap<String, String> parameters, IHttpListener listener) {
		super(parameters);
		this.listener = listener;
	}

	/** The URL ending with "/". */
	protected static String withSlash(String url) {
		return url.endsWith("/") ? url : url + "/";
	}

	/** The URL followed by "&" and the parameters (given with or without a leading "&"), if any. */
	protected static String withParameters(String url, String parameters) {
		if (parameters == null || parameters.length() == 0)
			return url;
		// For example, ("X?a=1", "b=2") and ("X?a=1", "&b=2") both give "X?a=1&b=2".
		return url + (parameters.startsWith("&") ? "" : "&") + parameters;
	}

	/** Ends the request with the reply's return code and tells the listener. */
	protected void finish(HttpRequest request) {
		// The return code and inactive state are set before the listener runs, so the listener
		// sees the final state.
		setReturnCode(request.getReturnCode());
		setActive(false);
		if (listener != null)
			listener.onResponseReceived(this);
	}

	@Override
	public void onAborted(HttpRequest request) {
		// An abort is handled in the same order as finish: state first, then the listener.
		setReturnCode(request.getReturnCode());
		setActive(false);
		if (listener != null)
			listener.onAborted(this);
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void start() {
		// The request is marked active before sending because subclasses drop replies that arrive
		// while they are inactive.
		setActive(true);
		HttpRequest.request(generateUrl(), false, this);
	}
}
