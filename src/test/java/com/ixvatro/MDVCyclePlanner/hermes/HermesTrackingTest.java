package com.ixvatro.MDVCyclePlanner.hermes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.view.Menu;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.ui.HERMESSettingsOverlay;
import com.ixvatro.NVBWCyclePlanner.NVBWCyclePlanner;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.testing.MainScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * HERMES route tracking: with a trip on the map its settings overlay turns it on; the service
 * shows where the GPS position lies on the route (or that there is none) in its notification, as
 * often as the battery profile allows.
 */
@RunWith(RobolectricTestRunner.class)
public class HermesTrackingTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		MainScreen.newProcess();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@Test
	public void tripOnTheMapIsFollowedInTheNotification() throws Exception {
		NVBWCyclePlanner main = MainScreen.start().get();
		// the trip alone (its elevation profile is the route planner's)
		AppConfig.getInstance().ElevationProfile_Enabled = false;
		Command show = new Command("SHOW_TRIP_ON_MAP");
		show.setParameter("TRIP", trip());
		main.onCommandTriggered(null, show);
		HERMESSettingsOverlay overlay = (HERMESSettingsOverlay) main.getTopOverlay();
		overlay.findViewById(R.id.dialog_hermes_settings_high_battery_consumption).performClick();
		overlay.findViewById(R.id.hermes_settings_overlay_ride_button).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.isHermesRunning());
		assertEquals(main.getString(R.string.hermes_status_no_current_position), notification());

		// 100.7 m east of the route (which runs north along 9.18): past the 100 m of the warning the overlay turns on
		fix(48.7810, 9.18137);
		assertEquals(main.getString(R.string.hermes_off_route_warning, 100), notification());
		// high: every fix; back on the route the status returns
		fix(48.7815, 9.18);
		assertTrue(notification(), notification().matches("\\d\\d:\\d\\d 0 m"));

		overlay.findViewById(R.id.hermes_settings_overlay_ride_button).performClick();
		assertTrue(!main.isHermesRunning());
	}

	@Test
	public void batteryProfileSetsTheUpdateRate() throws Exception {
		ActivityController<NVBWCyclePlanner> screen = MainScreen.start();
		NVBWCyclePlanner main = screen.get();
		GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trip());
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.getItem(4));
		// average: every 5 minutes; no warning off the route
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_hermes_settings_average_battery_consumption).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_hermes_settings_warn_title).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_options_buttonbar_ok_button).performClick();
		ShadowLooper.idleMainLooper();
		fix(48.7810, 9.18137);
		assertTrue(notification(), notification().endsWith(" 100 m"));
		fix(48.7815, 9.182732);
		assertTrue(notification(), notification().endsWith(" 100 m"));
		ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
		fix(48.7815, 9.182732);
		assertTrue(notification(), notification().endsWith(" 200 m"));

		// low: every 15 minutes
		main.turnHermesOff();
		main.onOptionsItemSelected(menu.getItem(4));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_hermes_settings_low_battery_consumption).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_options_buttonbar_ok_button).performClick();
		ShadowLooper.idleMainLooper();
		// the position at once, then not before 15 minutes
		assertTrue(notification(), notification().endsWith(" 200 m"));
		ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
		fix(48.7810, 9.18137);
		assertTrue(notification(), notification().endsWith(" 200 m"));
		ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
		fix(48.7810, 9.18137);
		assertTrue(notification(), notification().endsWith(" 100 m"));

		// the screen closed while tracking: its position updates end too
		screen.pause().stop().destroy();
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}

	/** A cycle trip north along 9.18 east from 48.78 to 48.79, in the map's coordinates. */
	private static Trip trip() {
		Route route = new Route("WGS84[DD.ddddd]");
		route.addPoint(9.18, 48.78);
		route.addPoint(9.18, 48.79);
		PartialTrip leg = new PartialTrip();
		leg.setRoute(mapRoute(route));
		Trip trip = new Trip();
		trip.addPartialTrip(leg);
		return trip;
	}

	private static Route mapRoute(Route wgs84) {
		Route route = new Route("MRCV");
		for (int i = 0; i < wgs84.getNumRoutePoints(); i++) {
			double x = wgs84.getPoint(i).getX();
			double y = wgs84.getPoint(i).getY();
			// spherical Mercator, y to the south from 12,000,000 (the app's MRCV)
			route.addPoint(6378137 * Math.toRadians(x),
					12000000 - 6378137 * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(y) / 2)));
		}
		return route;
	}

	private static void fix(double latitude, double longitude) {
		MainScreen.gpsFix(MainScreen.gpsLocation(latitude, longitude));
	}

	private String notification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(manager).getAllNotifications().get(0);
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}
