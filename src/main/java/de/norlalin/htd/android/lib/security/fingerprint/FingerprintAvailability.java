/*
 * Decides whether fingerprint login can be offered: the device must have fingerprint hardware with
 * at least one enrolled finger, the app must hold USE_FINGERPRINT on Marshmallow or later, and
 * GlobalSettings.isDeHanseApp must be true for the activity.
 */
package de.norlalin.htd.android.lib.security.fingerprint;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import de.norlalin.htd.android.lib.util.DeviceCapabilities;
import de.norlalin.htd.android.lib.util.GlobalSettings;

public final class FingerprintAvailability {

	public static boolean isAvailable(FragmentActivity activity) {
		// The && chain stops at the first false check, so the hardware query runs first and the
		// settings check runs last.
		return isReady(activity) && hasPermission(activity) && GlobalSettings.isDeHanseApp(activity);
	}


	private static boolean hasPermission(final Context context) {
		return DeviceCapabilities.isMarshmallowOrLater() && ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
	}


	@SuppressLint("MissingPermission")
	private static boolean isReady(final Context context) {
		final FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
		return manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
	}
}
