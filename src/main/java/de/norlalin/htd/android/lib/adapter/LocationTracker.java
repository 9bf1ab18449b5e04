package de.norlalin.htd.android.lib.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.GlobalSettings;

/**
 * Singleton location listener that keeps the last known location and gives access to the stored preferences.
 */
public class LocationTracker implements LocationListener {

    /**
     * Shared by every instance and subclass, since all state here is static; it is filled lazily
     * by the first getPrefs call.
     */
    private static SharedPreferences prefs = null;
    /**
     * Stays null until startLocationUpdates gets past the permission check, so later getPrefs
     * calls retry the setup.
     */
    private static LocationManager locationManager = null;
    private static Location lastLocation = null;

    private static final String TAG = LocationTracker.class.getName();

    private static LocationTracker instance = null;

    /**
     * Synchronized so that concurrent first calls cannot create two instances. Subclasses such as
     * LocationReporter are built by their own constructors and share the same static state.
     */
    public synchronized static LocationTracker getInstance(){
        if(instance==null){
            instance = new LocationTracker();
        }
        return instance;
    }

    /**
     * Get the shared preferences object.
     *
     * @return SharedPreferences storing information about the app instance
     */
    private SharedPreferences getPrefs(Context context) {
        // Preferences are cached on the first call and reused after that; the context argument
        // does not affect which preferences are returned.
        if (prefs == null) {
            prefs = GlobalSettings.getPrefs();
            AppLog.debug(LocationTracker.class.getName(), "initializing ...");
        }

        // Location updates begin as a side effect of reading preferences. If permission is
        // missing, this runs again on every call.
        if (locationManager == null){
            startLocationUpdates(context);
            AppLog.debug(LocationTracker.class.getName(), "initializing Location Manager ...");
        }
        return prefs;
    }

    /**
     * Get the stored REG_MOB value.
     *
     * @return String with the stored value, empty if none
     */
    public String getRegMob(Context context) {
        // Returns an empty string, never null, when REG_MOB has not been stored.
        SharedPreferences prefs = getPrefs(context);
        return prefs.getString("REG_MOB", "");
    }

    // Starts a request for location updates
    private boolean startLocationUpdates(Context cntx) {

        // Without fine location permission, nothing is registered and locationManager stays null.
        if(!LocationReporter.hasPermission(cntx, android.Manifest.permission.ACCESS_FINE_LOCATION)){
            return false;
        }

        locationManager = (LocationManager) cntx.getSystemService(Context.LOCATION_SERVICE);

        // getting provider status
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // With both providers disabled the manager is still cached, so the getPrefs retry will not
        // run again.
        if (!isNetworkEnabled && !isGPSEnabled) {
            // no location provider is enabled
            return false;
        } else {
            // First get location from Network Provider
            if (isNetworkEnabled) {
                try {
                    // Arguments are a minimum of 10 ms between updates and a minimum of 10 m
                    // distance, with this object as the listener.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10, 10, this);
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } catch (IllegalArgumentException iae) {
                    ;
                }
            }


            // Also request updates from the GPS provider
            try {
                // This runs even when GPS is disabled. An IllegalArgumentException from the
                // provider is swallowed, and lastLocation is still read from the network provider.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 10, this);
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (IllegalArgumentException iae) {
                ;
            }

            return true;
        }
    }


    /**
     * Every fix from either provider overwrites lastLocation, regardless of its accuracy.
     */
    @Override
    public void onLocationChanged(Location location) {

        lastLocation = location;
        AppLog.info(TAG, "onLocationChanged");

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}
