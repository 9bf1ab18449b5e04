/*
 * Tracks the device position by registering one listener with the system LocationManager for both
 * the network and the GPS provider, and keeps the best fix in lastLocation.
 * LocationTrackerListener receives each fix and asks isBetterLocation, which compares its age and
 * accuracy with the stored fix. As a side effect, isBetterLocation also doubles or halves the
 * request interval of that provider. Adjusted intervals are only read when startLocationUpdates
 * registers again. The enabled flag is static, so all trackers share it. stopLocationUpdates only
 * removes the listener of the same instance.
 */
package de.norlalin.htd.android.lib.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import de.norlalin.htd.android.lib.adapter.LocationReporter;
import de.norlalin.htd.android.lib.location.listener.LocationListenerBase;

/**
 * Helper to track the current position via GSM and GPS network.
 */
public final class LocationTracker {
    /** TAG for debugging purposes */
    static final String TAG = LocationTracker.class.getName();

    private Activity activity;

    /** GPS update interval */
    private int gpsInterval = 20;

    /** Network update interval */
    private int networkInterval = 20;

    /** permission already asked */
    private boolean permissionRequested = false;

    /** The last received location. Can be used by different modules. */
    Location lastLocation = null;

    /** locationEnabled set to true */
    private static boolean locationEnabled = false;

    /** Callback */
    private LocationListenerBase locationListener = new LocationTrackerListener(this);

    /**
     * Constructor
     * @param activity Hosting activity
     */
    public LocationTracker(final Activity activity) {
        this.activity = activity;
    }

    /** Request position updates from two different providers: gps and network */
    public void startLocationUpdates() {
        // Updates start only when the fine-location permission is held and Android does not want a
        // rationale shown. Otherwise the flag is cleared and the permission is requested.
        if (LocationReporter.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            /* Permission is granted, then execute location search */
            /* Acquire a reference to the system Location Manager */

            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

            if (locationManager != null) {
                /*
                 * Updates are requested separately for the network and the GPS provider.
                 * An IllegalArgumentException from a provider marks location as disabled;
                 * afterwards the enabled state is taken from the providers themselves.
                 */
                try {
                    if (PackageManager.PERMISSION_GRANTED == activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // Network fixes use networkInterval as the minimum time in milliseconds
                        // and 50 m as the minimum distance. Both providers feed the same listener,
                        // so their fixes compete in isBetterLocation.
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, networkInterval, 50, locationListener);
                    }
                } catch (IllegalArgumentException e) {
                    locationEnabled = false;
                }

                try {
                    if (PackageManager.PERMISSION_GRANTED == activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // GPS uses gpsInterval and a 10 m minimum distance. Both intervals start
                        // at 20 ms.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsInterval, 10, locationListener);
                    }

                    locationEnabled = true;
                } catch (IllegalArgumentException e) {
                    locationEnabled = false;
                }

                // The final flag is true when either provider is enabled, whatever the requests
                // above did.
                locationEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (!locationEnabled) {
                    locationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                }
            }
        } else {
            locationEnabled = false;
            requestPermission();
        }
    }

    /**
     * We need the GPS, so we have to ask for the permission to read it.
     * Dialog will hopefully show up if permission is not already given - but it's up to android.
     */
    private void requestPermission() {
        if (!permissionRequested) {
            // Request code 1. Because of permissionRequested this asks at most once per tracker,
            // so later calls without permission only clear the flag.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            permissionRequested = true;
        }
    }

    /**
     * Determines whether one Location reading is better than the current Location fix.
     * If a location is identified as significantly newer it will be returned.
     * If the new location is significantly older, the old location will be kept.
     * The new location is returned if it is more accurate than the current
     * location fix.
     *
     * @param location The new Location that you want to evaluate
     * @return true if the new Location is better than the current one, else false.
     */
    final boolean isBetterLocation(Location location) {
        // The very first fix is always accepted and changes no interval.
        if (lastLocation == null) {
            // A new location is always better than no location
            return true;
        }

        boolean isBetter = false;
        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - lastLocation.getTime();
        // 120000 ms is two minutes. A fix three minutes newer is accepted whatever its accuracy,
        // and one three minutes older is rejected.
        boolean isSignificantlyNewer = timeDelta > 120000L;
        boolean isSignificantlyOlder = timeDelta < -120000L;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            /* If the new location has a significantly newer timestamp it is definitely better
             * than last one. */
            isBetter = true;
        } else if (isSignificantlyOlder) {
            /* Location is significantly older than current location -> current is better*/
        } else {
            /* Check whether the new location fix is more or less accurate */
            int accuracyDelta = (int) (location.getAccuracy() - lastLocation.getAccuracy());
            // Accuracy is a radius in metres, so smaller is better, and the difference is
            // truncated to int. Example: old 10 m and new 250 m give 240, which counts as
            // significantly less accurate.
            boolean isMoreAccurate = accuracyDelta < 0;
            boolean isSignificantlyLessAccurate = accuracyDelta > 200;
            boolean isFromSameProvider = isSameProvider(location.getProvider(), lastLocation
                    .getProvider());

            // A much worse fix from the same provider halves that provider's interval. The fix can
            // still be accepted only if it is more accurate, which it is not here.
            if (isSignificantlyLessAccurate && isFromSameProvider) {
                decreaseInterval();
            }

            // Example: old 10 m, new 50 m, 30 s newer, same provider. Delta 40 is neither negative
            // nor above 200, so the interval doubles and false keeps the old fix.
            if (isMoreAccurate) {
                /* If the new location is more accurate than the last one, it is definitely better */
                isBetter = true;
            } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    /* Newer location with nearly same accuracy ... */
                increaseInterval();
            }
        }
        return isBetter;
    }

    /**
     * Increase the interval for the location gathering functionality
     */
    private void increaseInterval() {
        // Branches on the first letter of the provider name: 'g' for "gps" and 'n' for "network".
        // Any other provider leaves both intervals unchanged. The method is only called when the
        // new fix has the same provider as lastLocation.
        switch (lastLocation.getProvider().charAt(0)) {
            case 'g':
                // Doubles while below 120000. Starting from 20, the last step is 81920 to 163840,
                // so the value ends above the limit.
                if (gpsInterval < 120000) {
                    gpsInterval *= 2;
                }
                break;
            case 'n':
                if (networkInterval < 120000) {
                    networkInterval *= 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Decrease the interval for the location gathering functionality
     */
    private void decreaseInterval() {
        switch (lastLocation.getProvider().charAt(0)) {
            case 'g':
                // Integer halving while above 2: 20, 10, 5, 2, then it stays at 2.
                if (gpsInterval > 2) {
                    gpsInterval /= 2;
                }
                break;
            case 'n':
                if (networkInterval > 2) {
                    networkInterval /= 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Helper function to verify if two providers are identical - or none is set
     * @param provider1 First provider
     * @param provider2 Second provider
     * @return equal or not
     */
    private boolean isSameProvider(@Nullable String provider1, @Nullable String provider2) {
        // Two null providers count as the same provider.
        return (provider1 == null) ? (provider2 == null) : provider1.equals(provider2);
    }

    /** Stop all activated location updater */
    public void stopLocationUpdates() {
        LocationManager locationManager;
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // Without the permission, nothing is removed.
        if (locationManager != null && LocationReporter.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Only removes this tracker's own listener instance.
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Returns the last position determined by GPS or LBS.
     * @return The last position (Location)
     */
    public Location getLastLocation() {return lastLocation;}

    /**
     * Returns the state of GPS and Network location provider enabled state
     * @return The state of GSM and LBS location provider
     */
    public boolean isLocationEnabled() {return locationEnabled;}
}
