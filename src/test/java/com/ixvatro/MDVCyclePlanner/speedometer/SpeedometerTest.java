/*
 * Opens the speedometer overlay from the main screen's options menu, feeds it GPS fixes through
 * MainScreen.gpsFix and compass readings through the shadow SensorManager, and then reads the text
 * of each tile. The tests cover the tile values, editing the layout by long click, add and finish,
 * and keeping that layout for a new overlay. They also cover saving the ride as GPX, closing by
 * back press or RESET_MAP (each unbinds one service connection), and the figures the service
 * broadcasts. Speeds are set in m/s and shown in km/h.
 */
package com.ixvatro.MDVCyclePlanner.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Environment;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.NVBWCyclePlanner.NVBWCyclePlanner;
import com.ixvatro.common.commands.Command;
import com.ixvatro.testing.MainScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The speedometer from the main screen's menu, fed by GPS fixes and the compass sensors: its
 * tiles, their layout, saving the ride as a GPX track, closing it; and the service's figures.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedometerTest {

	private Application app;
	/**
	 * Kept so tests can build sensor events for exactly these two sensors.
	 */
	private Sensor accelerometer;
	private Sensor magnetometer;

	@Before
	public void setUp() throws Exception {
		MainScreen.newProcess();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Marks external storage as mounted; the GPX test then reads the saved track under
		// getExternalFilesDir.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// Registered with the shadow manager so the app finds both sensors when it asks the
		// SensorManager for them.
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetometer);
	}

	@Test
	public void tilesShowTheRideAndTheirLayoutIsKept() throws Exception {
		NVBWCyclePlanner main = MainScreen.start().get();
		SpeedometerOverlay speedometer = open(main);
		// the default tiles: current, average, maximum speed, distance
		assertEquals(4, speedometer.getVisibleItems().size());
		// Fixes of 5.5, 6.0 and 4.0 m/s are 19.8, 21.6 and 14.4 km/h. Current is the last, 14. The
		// maximum 21.6 is expected as 21, so values are cut down, not rounded. The average is (19
		// + 21 + 14) / 3 = 18. Two steps of 0.001° latitude are about 111 m each, giving 222 m.
		fix(48.7800, 5.5, 250);
		fix(48.7810, 6.0, 262);
		fix(48.7820, 4.0, 256);
		assertEquals("14 km/h", value(speedometer, SpeedometerItemCurrentSpeed.class));
		assertEquals("18 km/h", value(speedometer, SpeedometerItemAverageSpeed.class));
		assertEquals("21 km/h", value(speedometer, SpeedometerItemMaxSpeed.class));
		assertEquals("222 m", value(speedometer, SpeedometerItemCoveredDistance.class));

		// the maximum speed makes way for the compass
		speedometer.onLongClick(item(speedometer, SpeedometerItemMaxSpeed.class));
		// OK on the dialog the long click opens removes the tile. The add button then opens the
		// list that choose() searches.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_options_buttonbar_ok_button).performClick();
		speedometer.findViewById(R.id.speedometer_add_button).performClick();
		choose(main.getString(R.string.speedometer_compass));
		speedometer.findViewById(R.id.speedometer_finished_editing_button).performClick();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// lying flat, the magnetic field pointing to the east: heading west
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.81f}).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {30, 0, -40}).build());
		assertEquals("270° W", value(speedometer, SpeedometerItemCompass.class));

		// The reset is handled on the main looper, hence the idle before reading the average.
		speedometer.findViewById(R.id.speedometer_reset_button).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("0 km/h", value(speedometer, SpeedometerItemAverageSpeed.class));
		// After the reset only this fix counts: 3.0 m/s is 10.8 km/h, shown as 10.
		fix(48.7830, 3.0, 256);
		assertEquals("10 km/h", value(speedometer, SpeedometerItemAverageSpeed.class));

		// a new speedometer shows the tiles as they were left
		List<Class<?>> layout = new ArrayList<Class<?>>();
		// Built directly, not from the menu, so its tiles can only come from the layout stored by
		// the edit. The maximum speed is gone and the compass comes last.
		for (SpeedometerItem item : new SpeedometerOverlay(main).getVisibleItems()) {
			layout.add(item.getClass());
		}
		assertEquals(List.of(SpeedometerItemCurrentSpeed.class, SpeedometerItemAverageSpeed.class,
				SpeedometerItemCoveredDistance.class, SpeedometerItemCompass.class), layout);
	}

	@Test
	public void rideIsSavedAsGpxTrackAndClosingStopsTheService() throws Exception {
		NVBWCyclePlanner main = MainScreen.start().get();
		SpeedometerOverlay speedometer = open(main);
		// altitude and elapsed time in place of the current speed and the distance
		speedometer.onLongClick(item(speedometer, SpeedometerItemCurrentSpeed.class));
		choose(main.getString(R.string.speedometer_masl));
		speedometer.onLongClick(item(speedometer, SpeedometerItemCoveredDistance.class));
		choose(main.getString(R.string.speedometer_past_time));
		speedometer.findViewById(R.id.speedometer_finished_editing_button).performClick();
		fix(48.7800, 5.5, 250);
		// With a single fix the save is refused with a toast.
		speedometer.findViewById(R.id.speedometer_save_to_gpx_button).performClick();
		assertEquals(main.getString(R.string.speedometer_route_to_short), ShadowToast.getTextOfLatestToast());
		fix(48.7810, 6.0, 262);
		// The last altitude, 256 m, less 48.98 m is 207.02 m, shown as 207 m.
		fix(48.7820, 4.0, 256);
		// the GPS altitude less the geoid separation (48.98 m)
		assertEquals("207 m", value(speedometer, SpeedometerItemMASL.class));
		// the time since the service started (this machine's clock), a second later one more
		Thread.sleep(1000);
		// The real sleep moves the wall clock the elapsed time is read from, and the looper idle
		// lets the tile refresh. The pattern accepts 1 to 9 seconds so that a slow run still
		// passes.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(value(speedometer, SpeedometerItemPastTime.class).matches("00:00:0[1-9]"));

		speedometer.findViewById(R.id.speedometer_save_to_gpx_button).performClick();
		Dialog save = ShadowDialog.getLatestDialog();
		((EditText) save.findViewById(R.id.dialog_save_to_gpx_description)).setText("");
		save.findViewById(R.id.dialog_options_buttonbar_ok_button).performClick();
		ShadowLooper.idleMainLooper();
		// Each track gets its own subdirectory, and the .gpx file inside it carries the
		// directory's name.
		File[] saved = new File(main.getExternalFilesDir(null), "persistentGpxTracks").listFiles();
		assertEquals(1, saved.length);
		String gpx = new String(Files.readAllBytes(new File(saved[0], saved[0].getName() + ".gpx").toPath()), "UTF-8");
		// no name given: the time of saving names it
		assertTrue(gpx, gpx.matches("(?s).*<name>\\d{8}-\\d{4}</name>.*"));
		// Splitting yields one more piece than there are occurrences. Three trkpt means every fix
		// was kept, including the one taken before the refused save.
		assertEquals(3, gpx.split("<trkpt").length - 1);
		// and my trips lists it
		main.onBackPressed();
		// OK here leaves the speedometer open underneath: the back press from my trips returns to
		// it.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_options_buttonbar_ok_button).performClick();
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.getItem(2));
		ListView myTrips = (ListView) main.getTopOverlay().findViewById(R.id.persistent_trips_list_view);
		assertEquals(1, myTrips.getAdapter().getCount());
		main.onBackPressed();
		assertTrue(main.getTopOverlay() instanceof SpeedometerOverlay);

		main.onBackPressed();
		// Cancel in the same dialog closes the speedometer: no overlay remains and its service
		// connection is released.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_options_buttonbar_cancel_button).performClick();
		assertNull(main.getTopOverlay());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertFalse(speedometer.isShown());
	}

	@Test
	public void resettingTheMapStopsTheSpeedometerAndTheMenuOpensItAgain() throws Exception {
		NVBWCyclePlanner main = MainScreen.start().get();
		open(main);
		// Resetting the map closes the overlay and unbinds, like cancelling the back-press dialog.
		// Opening it again must still work.
		main.onCommandTriggered(null, new Command("RESET_MAP"));
		assertNull(main.getTopOverlay());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertNotNull(open(main));
	}

	@Test
	public void serviceAveragesSpeedsAndSumsClimbsAndDescents() throws Exception {
		open(MainScreen.start().get());
		ShadowLooper.idleMainLooper();
		fix(48.7800, 5.5, 0);       // 19 km/h; altitude 0: none yet
		fix(48.7801, 0.1, 300);     // standing: dropped
		fix(48.7810, 6.0, 250);     // 21 km/h; first altitude
		fix(48.7820, 4.2, 262);     // 15 km/h; 12 m up
		fix(48.7830, 8.4, 255);     // 30 km/h; 7 m down
		fix(48.7840, 3.0, 259);     // 10 km/h; 4 m up
		// Each stays 0 if its broadcast never came, and -1 if the broadcast lacked its extra.
		int average = 0;
		int max = 0;
		int up = 0;
		int down = 0;
		// Later broadcasts overwrite earlier ones, so each variable ends with the figure sent
		// after the last fix. Climbs are 12 + 4 = 16 m.
		for (android.content.Intent i : shadowOf(app).getBroadcastIntents()) {
			if (i.getAction().equals("ACTION_NEW_AVERAGE_SPEED_CALCULATED")) {
				average = i.getIntExtra("SPEEDOMETER_AVERAGE_SPEED", -1);
			} else if (i.getAction().equals("ACTION_NEW_MAX_SPEED_CALCULATED")) {
				max = i.getIntExtra("SPEEDOMETER_MAX_SPEED", -1);
			} else if (i.getAction().equals("ACTION_NEW_ELEVATION_UP_METERS_CALCULATED")) {
				up = i.getIntExtra("SPEEDOMETER_ELEVATION_UP", -1);
			} else if (i.getAction().equals("ACTION_NEW_ELEVATION_DOWN_METERS_CALCULATED")) {
				down = i.getIntExtra("SPEEDOMETER_ELEVATION_DOWN", -1);
			}
		}
		// (19 + 21 + 15 + 30 + 10) / 5, whole km/h
		assertEquals(19, average);
		assertEquals(30, max);
		assertEquals(16, up);
		assertEquals(7, down);
	}

	private static SpeedometerOverlay open(NVBWCyclePlanner main) {
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// Item 3 of the options menu is the one that puts a SpeedometerOverlay on top; the cast
		// fails otherwise.
		main.onOptionsItemSelected(menu.getItem(3));
		return (SpeedometerOverlay) main.getTopOverlay();
	}

	/** A GPS fix north of Stuttgart main station, two seconds after the one before. */
	private static void fix(double latitude, double speed, double altitude) {
		// The longitude is fixed, so fixes differ only in latitude: 0.001° is about 111 m.
		Location location = MainScreen.gpsLocation(latitude, 9.1827);
		location.setSpeed((float) speed);
		location.setAltitude(altitude);
		MainScreen.gpsFix(location);
	}

	/** Picks the tile of that name in the open add or replace dialog. */
	private static void choose(String name) {
		ViewGroup choices = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.available_items_list);
		for (int i = 0; i < choices.getChildCount(); i++) {
			// Labels must match in full. The first match is clicked; with none, the AssertionError
			// names the missing label.
			if (((TextView) choices.getChildAt(i)).getText().toString().equals(name)) {
				choices.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no tile " + name);
	}

	private static SpeedometerItem item(SpeedometerOverlay overlay, Class<?> type) {
		for (SpeedometerItem item : overlay.getVisibleItems()) {
			// An exact class match, not instanceof, so the first visible tile of that very class
			// is taken.
			if (item.getClass() == type) {
				return item;
			}
		}
		throw new AssertionError("no tile " + type.getSimpleName());
	}

	private static String value(SpeedometerOverlay overlay, Class<?> type) {
		// Reads the tile's value view directly, as displayed text including its unit.
		return item(overlay, type).itemValue.getText().toString();
	}
}
