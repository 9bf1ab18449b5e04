/*
 * Callback pair for naming the current position: one call with the Odv found, one on abort.
 */
package com.ixvatro.efa.http.request.wrappers;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.basic.Odv;

/** Hears the name found for the current position, or the request's abort. */
public interface ICurrentPositionNameResolverListener {
	void onResult(Odv result);

	void onAborted(HttpRequest request);
}
