package com.ixvatro.common.util;

import android.app.Service;

/**
 * Told when a bound service of the app has stopped itself.
 */
public interface ServiceListener {

	void onServiceStopped(Service service);
}
