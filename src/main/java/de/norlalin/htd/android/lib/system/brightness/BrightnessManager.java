/*
 * Sets the current window's brightness: switching on saves the system brightness to GlobalSettings
 * and forces full brightness, switching off restores the saved value. A null activity is ignored.
 */
package de.norlalin.htd.android.lib.system.brightness;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.GlobalSettings;

import java.util.Arrays;

public final class BrightnessManager {

	public static void applyBrightness(final Activity activity, final boolean active) {
		if (activity != null) {
			final WindowManager.LayoutParams params = activity.getWindow().getAttributes();
			final float brightness = readBrightness(activity, active);
			params.screenBrightness = brightness;
			activity.getWindow().setAttributes(params);
		}
	}

	/**
	 * Returns the window brightness for the given state, with 0.5 as the fallback when switching
	 * off or when reading the system setting fails.
	 */
	private static float readBrightness(final Context context, final boolean active) {
		// initial brightness 0.5f
		float brightness = 0.5f;

		if (active) {

			// get brightness
			try {
				final ContentResolver cResolver = context.getContentResolver();
				final float curBrightnessValue = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS);
				AppLog.debug("BrightnessManager", "brightness: " + curBrightnessValue);
				// The system value is 0 to 255; as a window brightness (0 to 1) it is stored for
				// restoring later.
				brightness = curBrightnessValue / 255;
				// For a system value of 204 this stores 0.8; an exception before this point, such
				// as a missing setting, leaves 0.5 and stores nothing.
				GlobalSettings.setLocalBrightness(brightness);
				// After the old value is saved, the window itself goes to full brightness.
				brightness = 1f;
			} catch (final Exception e) {
				AppLog.error("BrightnessManager", "Error while loading brightness. " + Arrays.toString(e.getStackTrace()));
			}
		} else {
			brightness = GlobalSettings.getLocalBrightness(0.5f);
		}

		return brightness;
	}

}
