/*
 * Fills a trip summary's distance and duration from mot 107 legs only, hiding the distance row
 * when there is no such length.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.trip.TripViewCustomizer;

import java.text.DecimalFormat;
import java.util.Map;

public class CyclePlannerTripViewCustomizer extends TripViewCustomizer {

	@Override
	public void refreshView() {
		// calculateMotRouteLengths returns route length per mot; only the 107 entry is used, and
		// it stays 0.0 when absent.
		Map<Integer, Double> motLengths = getTripView().getTrip().calculateMotRouteLengths();
		double length = 0.0;
		if(motLengths.containsKey(107))
			length = motLengths.get(107);
		
		if(getTripView().findViewById(R.id.it_trip_distance) != null) {
			// hide the distance row when there is no route length for mot 107
			if(length == 0.0) {
				((ViewGroup) getTripView().findViewById(R.id.it_trip_distance).getParent()).setVisibility(View.GONE);
				// Returning here also skips the duration, so a trip with no mot 107 length shows
				// neither value.
				return;
			}
			DecimalFormat routeLengthFormatter = new DecimalFormat("#0.0");
			// The length is scaled by 0.001 and labelled km with one decimal, e.g. 12340 gives
			// "12.3 km".
			String distance = routeLengthFormatter.format(0.001 * length) + " km";
			TextView distanceTextView = (TextView) getTripView().findViewById(R.id.it_trip_distance);
			distanceTextView.setText(distance);
		}
		
		if(getTripView().findViewById(R.id.it_trip_duration) != null) {
			TextView tripDuration = (TextView) getTripView().findViewById(R.id.it_trip_duration);
			long dur = 0L;
			// Duration adds arrival minus departure for each mot 107 leg that has both stamps
			// positive; legs with a missing stamp add nothing.
			for(PartialTrip pt : getTripView().getTrip().getPartialTrips()) {
				if(pt.getMot() == 107 && pt.getArrivalStamp() > 0L && pt.getDepartureStamp() > 0L)
					dur += pt.getArrivalStamp() - pt.getDepartureStamp();
			}
			// fall back to an estimate when no timestamps are available
			if(dur == 0L)
				dur = Trip.estimateDuration(length, 107);
			tripDuration.setText(DateTimeHelper.getDurationString(dur, true));
		}
	}
}
