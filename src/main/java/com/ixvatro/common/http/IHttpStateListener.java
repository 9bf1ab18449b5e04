package com.ixvatro.common.http;

/**
 * A listener that is also told when a request is sent again after a failure.
 */
public interface IHttpStateListener extends IHttpListener {
	/**
	 * @param attempt the number of the attempt that failed
	 * @param maxAttempts the number of attempts made at most
	 */
	void onRetry(HttpRequest request, int attempt, int maxAttempts);
}
