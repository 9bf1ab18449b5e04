/*
 * Location tracking operations: stop updates, read the last fix and query the enabled state.
 */
package de.norlalin.htd.android.lib.location;

import android.location.Location;

/**
 * Access to location updates and the last known location.
 */

public interface LocationService {

    void stopLocationUpdates();

    Location getLastLocation();

    boolean isLocationEnabled();
}
