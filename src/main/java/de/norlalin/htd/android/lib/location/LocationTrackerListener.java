/*
 * Receives fixes from LocationManager on behalf of a LocationTracker. It writes
 * tracker.lastLocation directly when isBetterLocation accepts the new fix, and logs the fix that
 * is stored afterwards.
 */
package de.norlalin.htd.android.lib.location;

import android.location.Location;

import de.norlalin.htd.android.lib.location.listener.LocationListenerBase;
import de.norlalin.htd.android.lib.util.AppLog;

/**
 * Listener to catch new location data from {@link LocationTracker}
 */
class LocationTrackerListener extends LocationListenerBase {
    /** Instance of the parent location tracker */
    final LocationTracker tracker;

    /**
     * Default constructor to save the reference of the LocationTracker itself
     * @param tracker Reference to the parent location tracker
     */
    LocationTrackerListener(final LocationTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Called on new location update.
     * Sets new location information, if new location is better compared to old location.
     * @param location New location
     */
    @Override
    public void onLocationChanged(Location location) {
        // This call may also change the tracker's request intervals before it returns.
        if (tracker.isBetterLocation(location)) {
            tracker.lastLocation = location;
        }

        // When the new fix is rejected, this logs the previously kept fix.
        AppLog.debug(LocationTracker.TAG, "onLocationChanged" + tracker.lastLocation.toString());
    }
}
