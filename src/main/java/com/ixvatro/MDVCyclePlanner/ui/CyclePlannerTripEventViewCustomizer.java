/*
 * Reformats a single trip event row after it has been filled: it capitalises either the action or
 * the distance text, and for mot 107 events it hides the realtime and date views.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.view.View;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.ui.views.trip.TripEventViewCustomizer;

public class CyclePlannerTripEventViewCustomizer extends TripEventViewCustomizer {

	public void refreshView() {
		if(this.tripEventView != null) {
			String action = this.tripEventView.getActionName().getText().toString();
			// The action text is compared with lowercased i18n strings, so it is expected to be
			// lowercase. Example: "arrive at X" becomes "Arrive at X". Otherwise the distance text
			// gets the capital instead.
			if(this.tripEventView.getDistance().getText().length() == 0 
					|| action.startsWith(I18n.get("TripAction.CYCLING_ARRIVE").toLowerCase()) 
					|| action.startsWith(I18n.get("TripAction.REACHED_DESTINATION").toLowerCase())) {
				if(action.length() > 1)
					action = action.substring(0, 1).toUpperCase() + action.substring(1);
				this.tripEventView.getActionName().setText(action);
			} else {
				if(this.tripEventView.getDistance().getText().length() > 0) {
					String distance = this.tripEventView.getDistance().getText().toString();
					if(distance.length() > 1)
						distance = distance.substring(0, 1).toUpperCase() + distance.substring(1);
					this.tripEventView.getDistance().setText(distance);
				}
			}
			
			// Each of the three views is hidden only when present, because a row layout may lack
			// it.
			if(this.tripEvent.getMot() == 107) {
				if(this.tripEventView.getRealtimeText()!=null)
				this.tripEventView.getRealtimeText().setVisibility(View.GONE);
				if(this.tripEventView.getRealtimeIcon()!=null)
					this.tripEventView.getRealtimeIcon().setVisibility(View.GONE);
				if(this.tripEventView.getDate() != null)
					this.tripEventView.getDate().setVisibility(View.GONE);
			}
				
				
		}		
	}
}
