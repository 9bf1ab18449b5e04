/*
 * A sharing target receives its context and trips through the setters before share runs;
 * areMultipleTripsSupported tells whether several trips may be set.
 */
package com.ixvatro.efa.sharing.trips;

import android.content.Context;

import com.ixvatro.efa.basic.Trip;

import java.util.List;

/** A target trips can be shared to (e-mail, SMS, calendar …). */
public interface ShareableTripProvider {
	String getLabel();

	boolean areMultipleTripsSupported();

	void setContext(Context context);

	void setTrips(List<Trip> trips);

	/** Shares the trips set; true when sharing was done. */
	boolean share();
}
