/*
 * Compares the running platform's API level with fixed thresholds: 21 for Lollipop, 23 for
 * Marshmallow and 24 for Nougat.
 */
package de.norlalin.htd.android.lib.util;

import android.os.Build;

/**
 * Android version checks.
 */
public final class DeviceCapabilities {

	private DeviceCapabilities() {
	}

	public static boolean isLollipopOrHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean isMarshmallowOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean isNougatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}
}
