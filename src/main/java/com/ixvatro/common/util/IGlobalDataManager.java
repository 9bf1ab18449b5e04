/*
 * Declares one access point to shared state: values saved and read by string key, the current
 * location and Odv, and location listeners that are started for a CurrentOdvListener and later
 * removed or stopped.
 */
package com.ixvatro.common.util;

import android.location.Location;
import android.location.LocationManager;

import com.ixvatro.efa.basic.Odv;

/**
 * Process-wide state: key/value store and the current position.
 */
public interface IGlobalDataManager {

	void adjustFineListenerLocationUpdatesParameters(long milliseconds);

	boolean checkGPSAvailable();

	Location getCurrentLocation();

	Odv getCurrentOdv();

	/**
	 * Returns a plain Object, so callers cast it to the type that saveGlobalValue stored under
	 * that key.
	 */
	Object getGlobalValue(String key);

	void saveGlobalValue(String key, Object value);

	LocationManager getLocationManager();

	boolean isCoarseAvailable();

	boolean isFineAvailable();

	void removeLocationListener(GlobalDataManager.CurrentOdvListener l);

	void startLocationListeners(GlobalDataManager.CurrentOdvListener listener, long forHowLong);

	void stopLocationListeners();
}
