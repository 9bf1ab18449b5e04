/*
 * Looks up a place name for a position by sending a stop-finder request for that position's
 * coordinates, level and the configured map, asking for one result. Calls to resolveName are
 * throttled by the update interval, and a newer request aborts the one still in flight. The inner
 * Listener passes the first match, or a placeholder point, to the caller's listener.
 */
package com.ixvatro.efa.http.request.wrappers;

import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.point.StopFinderRequest;

public class CurrentPositionNameResolver {
	StopFinderRequest runningRequest = null;
	private long updateInterval;
	String mapName = null;

	/**
	 * Starts at -1 so the first resolveName call passes the interval check for any interval up to
	 * the current time in milliseconds.
	 */
	private long lastRequestTimestamp = -1;

	ICurrentPositionNameResolverListener listener;

	class Listener implements IHttpListener {
		@Override
		public void onAborted(HttpRequest httpRequest) {
			listener.onAborted(httpRequest);
		}

		@Override
		public void onContentUpdate(HttpRequest httpRequest) {
		}

		@Override
		public void onResponseReceived(HttpRequest httpRequest) {
			Odv result = new Odv();
			result.setName(I18n.get("UnknownPoint"));
			StopFinderRequest sf = (StopFinderRequest) httpRequest;
			// The placeholder named through I18n "UnknownPoint" is kept when the match list is
			// null or empty, so onResult is called either way.
			if (sf.getPossibleMatches() != null && sf.getPossibleMatches().size() > 0)
				result = sf.getPossibleMatches().get(0);
			listener.onResult(result);
		}
	}

	public CurrentPositionNameResolver(ICurrentPositionNameResolverListener listener) {
		// An interval of 0 makes every resolveName call send a request.
		this(0, listener);
	}

	public CurrentPositionNameResolver(long updateInterval, ICurrentPositionNameResolverListener listener) {
		setUpdateInterval(updateInterval);
		mapName = AppConfig.getInstance().Map_Name;
		this.listener = listener;
	}

	public long getUpdateInterval() {
		return updateInterval;
	}

	public void resolveName(Odv currentPosition) {
		// With a 5000 ms interval and the last request at t=10000, a call at t=12000 is dropped
		// (2000 < 5000) and not queued; a call at t=15000 sends a new request.
		if ((System.currentTimeMillis() - lastRequestTimestamp) >= getUpdateInterval()) {
			if (runningRequest != null) {
				runningRequest.abort();
				runningRequest = null;
			}
			Log.d("CurrentPositionNameResolver", "Resolving name for " + currentPosition.toString());

			runningRequest = new StopFinderRequest(currentPosition.getCoordX(), currentPosition.getCoordY(), currentPosition.getLevel(), mapName, true,
					new Listener());
			runningRequest.setMaxNumberOfResults(1);
			runningRequest.getAdditionalParameters().put("convertPOIsITKernel2LocationServer", "1");
			runningRequest.start();
			// Stamped after start, so the interval counts from when the request was sent, not from
			// when its answer arrived.
			lastRequestTimestamp = System.currentTimeMillis();
		}
	}

	public void setUpdateInterval(long updateInterval) {
		this.updateInterval = updateInterval;
	}

	public void stop() {
		if (runningRequest != null) {
			runningRequest.abort();
			runningRequest = null;
		}
	}
}
