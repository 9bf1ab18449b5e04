package com.ixvatro.common.ui.views.tripevent;

import android.content.Context;
import android.view.View;

import com.ixvatro.efa.basic.TripEvent;

/**
 * An app's additions to the trip-event rows (AppConfig.TripEvents_DetailCustomizer). Each
 * method gives the view to add for the event, or null for none, which is what this base class
 * gives; an app overrides the ones it fills. noteTextColor, when not 0, colours note texts.
 */
public class TripDetailCustomizer {

	public int noteTextColor = 0;

	/** Replaces the realtime part of a row. */
	public View customRealtimeView(TripEvent tripEvent, Context context) {
		return null;
	}

	/** Added below the notes of a row. */
	public View additionalNoteview(TripEvent tripEvent, Context context) {
		return null;
	}

	/** Added to the booking part of a row (demand-responsive transport). */
	public View customBookingDemandView(TripEvent tripEvent, Context context) {
		return null;
	}
}
