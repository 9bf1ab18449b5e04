/*
 * Starts the app's main activity against ReplacementServer and feeds it state as a device would: a
 * GlobalDataManager without leftovers, and GPS fixes delivered through the shadowed
 * LocationManager. Tests call newProcess first when they need it, then start, then gpsFix as often
 * as they like. Each of these steps ends by idling the main looper, so the app has handled it
 * before the test goes on.
 */
package com.ixvatro.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import com.ixvatro.NVBWCyclePlanner.NVBWCyclePlanner;
import com.ixvatro.common.util.GlobalDataManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import replacement.ReplacementServer;

/**
 * Test set-up: the main screen as the launcher starts it, against the replacement server. The
 * services it binds live as on a device (robolectric.bindRealServices, pom.xml).
 */
public final class MainScreen {

	private MainScreen() {
	}

	public static ActivityController<NVBWCyclePlanner> start(Intent intent) throws Exception {
		// The server runs before the activity is built, so requests made during start-up reach it.
		ReplacementServer.start();
		// setup() takes the activity through create, start and resume; the idle that follows runs
		// what it posted to the main thread.
		ActivityController<NVBWCyclePlanner> controller = Robolectric.buildActivity(NVBWCyclePlanner.class, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	public static ActivityController<NVBWCyclePlanner> start() throws Exception {
		return start(new Intent(RuntimeEnvironment.getApplication(), NVBWCyclePlanner.class));
	}

	/**
	 * As in a new process: the app-wide GlobalDataManager starts empty (no location listeners or
	 * values left by an earlier test in this JVM). Call before start().
	 */
	public static void newProcess() throws Exception {
		// Reflection reaches the private static field; set(null, null) addresses the static field
		// and stores null in it.
		Field instance = GlobalDataManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** A GPS location (10 m accurate) at the place. */
	public static Location gpsLocation(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(10);
		return location;
	}

	/** Hands the app the location as a GPS fix two seconds after the one before, and lets it act. */
	public static void gpsFix(Location location) {
		// The main looper's clock is first advanced by two seconds, which keeps consecutive fixes
		// two seconds apart.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// Both timestamps come from the current clocks, so each fix is stamped with the moment it
		// is delivered.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// simulateLocation passes the location to the listeners registered with the
		// LocationManager, and the final idle lets the app act on it.
		shadowOf(manager).simulateLocation(location);
		ShadowLooper.idleMainLooper();
	}
}
