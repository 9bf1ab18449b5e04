/*
 * Location tracker subclass that, after the parent stores each new fix, passes it to an API
 * listener keyed by this class's simple name.
 */
package de.norlalin.htd.android.lib.adapter;

import android.content.Context;
import android.location.Location;
import android.support.v4.content.ContextCompat;

import de.norlalin.htd.android.lib.client.api.ApiValueListener;

/**
 * Location tracker that forwards every location change to an API listener.
 */
public class LocationReporter extends LocationTracker {

    protected ApiValueListener api = null;

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        this.api.setValue(LocationReporter.class.getSimpleName(), location);
    }

    public static boolean hasPermission(Context cntx, String permission){
        // Zero is PackageManager.PERMISSION_GRANTED, so this is true only when the permission is
        // granted.
        return ContextCompat.checkSelfPermission(cntx, permission) == 0;
    }
}
