package com.ixvatro.common.http;

/**
 * Receives the outcome of an {@link HttpRequest}; called on the request's thread.
 */
public interface IHttpListener {
	/**
	 * The response arrived; its stream is open only during this call.
	 */
	void onResponseReceived(HttpRequest request);

	/**
	 * The request failed or was aborted; see its return code.
	 */
	void onAborted(HttpRequest request);

	/**
	 * Part of the response is ready before the whole of it.
	 */
	void onContentUpdate(HttpRequest request);
}
