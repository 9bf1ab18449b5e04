/*
 * Abstract, so it is never a listener by itself; the empty bodies ignore provider status and
 * enabling, and a subclass's onLocationChanged gets every fix.
 */
package de.norlalin.htd.android.lib.location.listener;

import android.location.LocationListener;
import android.os.Bundle;

/**
 * LocationListener whose status and provider callbacks do nothing; subclasses handle only
 * onLocationChanged.
 */
public abstract class LocationListenerBase implements LocationListener {

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
