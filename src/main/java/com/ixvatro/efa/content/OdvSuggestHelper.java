/*
 * Turns typed text into a stream of stop-finder matches for one listener. requestMatches starts a
 * StopFinderRequest and registers this object as both its HTTP listener and its live listener.
 * Matches then arrive through onContentUpdate, and the end through onResponseReceived or
 * onAborted. Every entry point is synchronized and compares the calling request with the request
 * field, the one piece of shared state that decides whether a callback still counts.
 */
package com.ixvatro.efa.content;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.MDVHttpRequestError;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.point.StopFinderRequest;

/**
 * Suggestions for a typed point name: each text goes to the stop finder, and its matches reach the
 * listener one by one as the reply is read. Only the latest text counts: a new text aborts the
 * request still running for the previous one, and results of an aborted or outdated request are
 * not passed on.
 */
public class OdvSuggestHelper implements IHttpListener, LiveUpdateListener {

	public interface OdvSuggestListener {
		void onOdvSuggestNewMatch(String searchString, Odv odv);

		void onOdvSuggestFinished();

		void onOdvSuggestError(String searchString, String errorMessage);
	}

	private final OdvSuggestListener listener;
	private StopFinderRequest request;
	private String searchString;

	public OdvSuggestHelper(OdvSuggestListener listener) {
		this.listener = listener;
	}

	/** Asks for the matches of the text; an empty text only stops the running request. */
	public synchronized void requestMatches(String text) {
		// The field is cleared before abort, so an onAborted callback for the old request fails
		// the identity check and no error is reported.
		if (request != null) {
			StopFinderRequest running = request;
			request = null;
			running.abort();
		}
		// This is stored even for empty text, so searchString always holds the last text asked
		// for.
		searchString = text;
		if (text == null || text.trim().length() == 0)
			return;
		request = new StopFinderRequest(text, this);
		request.setLiveListener(this);
		request.setActive(true);
		request.start();
	}

	@Override
	public synchronized void onContentUpdate(Object source, Object newContent) {
		// Only Odv content from the current request is passed on; other content types are dropped.
		if (source == request && request != null && newContent instanceof Odv)
			listener.onOdvSuggestNewMatch(searchString, (Odv) newContent);
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public synchronized void onResponseReceived(HttpRequest request) {
		if (request != this.request)
			return;
		// The field is cleared before the callback, so a requestMatches call made from inside the
		// listener starts fresh and aborts nothing.
		this.request = null;
		listener.onOdvSuggestFinished();
	}

	@Override
	public synchronized void onAborted(HttpRequest request) {
		if (request != this.request)
			return;
		this.request = null;
		// The error text comes from the request's own mapping of its return code.
		MDVHttpRequestError error = request.getError(request.getReturnCode());
		listener.onOdvSuggestError(searchString, error.text);
	}
}
