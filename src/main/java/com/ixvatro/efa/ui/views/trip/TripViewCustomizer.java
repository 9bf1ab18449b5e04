/*
 * setTripView is package-private, so only TripView sets the row, right before each refreshView
 * call.
 */
package com.ixvatro.efa.ui.views.trip;

/**
 * App hook for the trip rows (AppConfig.TripView_Customizer): after a TripView has shown its
 * trip, refreshView may change what it shows; getTripView is the row being shown.
 */
public abstract class TripViewCustomizer {
	private TripView tripView;

	public TripView getTripView() {
		return tripView;
	}

	void setTripView(TripView tripView) {
		this.tripView = tripView;
	}

	public abstract void refreshView();
}
