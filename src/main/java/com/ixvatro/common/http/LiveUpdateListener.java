/*
 * Callback that hands each freshly parsed object, together with its source, to the caller early.
 */
package com.ixvatro.common.http;

/**
 * Receives each object as soon as a response handler has read it, before the whole response is
 * parsed.
 */
public interface LiveUpdateListener {
	void onContentUpdate(Object source, Object newContent);
}
