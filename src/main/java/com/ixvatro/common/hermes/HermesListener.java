/*
 * Callback contract for route tracking: one entry point receives a header naming the event, and
 * the varargs data carries the payload that header documents.
 */
package com.ixvatro.common.hermes;

/**
 * Receives the events of HERMES route tracking.
 */
public interface HermesListener {
	enum MessageHeaders {
		/**
		 * data[0]: TwoReturnValues&lt;RoutePoint, Double&gt;, the point on the route closest to the
		 * current position and its distance in metres.
		 */
		CLOSEST_POINT_ON_ROUTE_CALCULATED,
		/**
		 * There is no current position; no data.
		 */
		NO_CURRENT_POSITION
	}

	void onSomethingHappened(MessageHeaders msg, Object... data);
}
