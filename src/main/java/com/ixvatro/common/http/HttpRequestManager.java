/*
 * A single process-wide registry that maps live requests to their ids; cancelRequest looks a
 * request up by its id and aborts it.
 */
package com.ixvatro.common.http;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Knows every request made in the process, by request id, so that a caller holding only the id can
 * cancel it. Requests are held weakly: a finished request no longer referenced elsewhere drops out.
 */
public class HttpRequestManager {
	private static HttpRequestManager instance;

	private final Map<HttpRequest, Long> requests = new WeakHashMap<HttpRequest, Long>();

	public static synchronized HttpRequestManager getInstance() {
		if (instance == null) {
			instance = new HttpRequestManager();
		}
		return instance;
	}

	/**
	 * The id is stored as the map value, which holds no reference to the request, so the weakly
	 * held key can still be collected.
	 */
	synchronized void register(HttpRequest request) {
		requests.put(request, request.getRequestID());
	}

	/**
	 * Aborts the request with the given id if it is still active; its listener gets onAborted.
	 */
	public void cancelRequest(Long requestID) {
		HttpRequest found = null;
		synchronized (this) {
			for (Map.Entry<HttpRequest, Long> entry : requests.entrySet()) {
				if (entry.getValue().equals(requestID)) {
					found = entry.getKey();
					break;
				}
			}
		}
		// The abort runs outside the lock, so listener callbacks it triggers do not run holding
		// the manager's monitor. An unknown id or a finished request is ignored.
		if (found != null && found.isActive()) {
			found.abort();
		}
	}
}
