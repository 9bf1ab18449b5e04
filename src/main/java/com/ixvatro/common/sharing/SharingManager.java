/*
 * Subclasses build the list of trip-sharing targets and can use appInstalledOrNot to offer only
 * those whose app is on the device.
 */
package com.ixvatro.common.sharing;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixvatro.efa.sharing.trips.ShareableTripProvider;

import java.util.ArrayList;

/**
 * Lists the targets a trip can be shared with; each app says which.
 */
public abstract class SharingManager {
	protected Context context;

	public SharingManager(Context context) {
		this.context = context;
	}

	public abstract ArrayList<ShareableTripProvider> getSharableTripProviders();

	/**
	 * @return true if the app with the given package name is installed
	 */
	protected boolean appInstalledOrNot(String packageName, Context context) {
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which is the only path that returns false.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
