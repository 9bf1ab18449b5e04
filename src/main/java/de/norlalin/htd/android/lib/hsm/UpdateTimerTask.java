/*
 * One-shot timer task behind the fragment's automatic refresh: on the Timer's background thread it
 * moves the shared search time 30 seconds forward and asks its owner fragment to reload departures
 * without showing progress.
 */
package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.util.AppLog;

import java.util.Calendar;
import java.util.TimerTask;

public class UpdateTimerTask extends TimerTask {

    /**
     * Null until setOwner is called, which has to happen before the task runs.
     */
    private HsmResultFragment owner = null;

    @Override
	public void run() {
        AppLog.debug("HSMUpdateTimerTask", "run()");
        Calendar date= RouteSearchState.getDateTime();
        // Matches the 30-second scheduling delay, so each refresh queries from a later start; for
        // example, 10:00:00 becomes 10:00:30.
        date.setTimeInMillis(date.getTimeInMillis()+30*1000);
        RouteSearchState.setDateTime(date);
        owner.loadDepartures(RouteSearchState.getFrom(), RouteSearchState.isArrivalMode(),RouteSearchState.getDateTime(), false);
	}

    public void setOwner(HsmResultFragment owner) {
        this.owner = owner;
    }
}
