/*
 * TripEventView.refreshView fills both fields just before calling refreshView, so one shared
 * instance serves every row in turn.
 */
package com.ixvatro.efa.ui.views.trip;

import com.ixvatro.efa.basic.TripEvent;

/**
 * App hook for the trip step rows (AppConfig.TripEventView_Customizer): after a TripEventView has
 * shown its step, refreshView may change what it shows (tripEventView, tripEvent).
 */
public abstract class TripEventViewCustomizer {
	protected TripEventView tripEventView;
	protected TripEvent tripEvent;

	public abstract void refreshView();
}
