/*
 * Turns two HERMES messages into text for the notification bar and supplies the status bar icon.
 * Every other message header is ignored.
 */
package com.ixvatro.MDVCyclePlanner.hermes;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.hermes.HERMESService;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.util.TwoReturnValues;

public class CycleHermesService extends HERMESService {

	@Override
	public void onSomethingHappened(HermesListener.MessageHeaders msg, Object... data) {
		if (msg.equals(HermesListener.MessageHeaders.CLOSEST_POINT_ON_ROUTE_CALCULATED)) {
    		if (data != null && data.length > 0 && data[0] instanceof TwoReturnValues) {
    			TwoReturnValues<RoutePoint, Double> result = (TwoReturnValues<RoutePoint, Double>)data[0];
    			// Prefix is the current time in the app's timeformat resource, then the distance
    			// truncated to whole metres, so a second value of 12.7 gives "... 12 m".
    			String txt = DateTimeHelper.getTimeString(System.currentTimeMillis(), true, getString(R.string.timeformat)) + " " + String.valueOf(result.secondValue.intValue() + " m");
    			updateNotficationbar(txt);
    		}
    	}
		else if (msg.equals(HermesListener.MessageHeaders.NO_CURRENT_POSITION)) {
			updateNotficationbar(getString(R.string.hermes_status_no_current_position));
		}
	}

	@Override
	protected int getIconResId() {
		return R.drawable.statusbar_hermes;
	}
}
