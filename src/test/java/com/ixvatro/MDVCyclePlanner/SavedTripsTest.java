/*
 * Robolectric tests that drive the main screen to plan or build a cycle trip, open its details,
 * press the save button, and then check the files under persistantTrips/1, the map tile cache and
 * the texts the button showed. The helpers share state through GlobalDataManager global values
 * ("SelectedTrip", "SelectedTripElevationProfile", "Origin", "Destination") and through the main
 * looper, which must be idled before work posted to it runs. setUp resets the storage singleton
 * and the FileProvider root cache and deletes external storage, so each test starts with no saved
 * trips or tiles. Polling in waitFor allows about 20 seconds for background work.
 */
package com.ixvatro.MDVCyclePlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.map.TripLayer;
import com.ixvatro.MDVCyclePlanner.map.tiles.CycleTileManager;
import com.ixvatro.MDVCyclePlanner.model.PersistentTrip;
import com.ixvatro.MDVCyclePlanner.model.TripMetaData;
import com.ixvatro.MDVCyclePlanner.ui.AllTripsListOverlay;
import com.ixvatro.MDVCyclePlanner.ui.PersistentCycleRouteListAdapter;
import com.ixvatro.MDVCyclePlanner.ui.TripDetailsOverlay;
import com.ixvatro.NVBWCyclePlanner.NVBWCyclePlanner;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.layer.ILayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.tiles.TileDownloader;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.LinkedCache;
import com.ixvatro.common.util.storage.LinkedMapTilesCache;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.http.elevation.ElevationRequestResponseHandler;
import com.ixvatro.testing.MainScreen;
import com.ixvatro.testing.ShadowSaxXml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Saving trips for offline use with their map tiles, and the themed routes, from the main screen
 * against the replacement server (tiles, route portal).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class SavedTripsTest {

	/** A cycle trip along the points (MRCV x, y pairs). */
	static Trip cycleTrip(String name, double... xy) {
		PartialTrip leg = new PartialTrip();
		leg.setMot(107);
		Route route = new Route("MRCV");
		// Coordinates come in x, y pairs; an odd count makes xy[i + 1] run past the end, and fewer
		// than two values fail at xy[0].
		for (int i = 0; i < xy.length; i += 2) {
			route.addPoint(xy[i], xy[i + 1]);
		}
		leg.setRoute(route);
		leg.getOrigin().setName(name);
		leg.getOrigin().setCoords(xy[0], xy[1]);
		// The destination is the last pair; for (1022224, 5761562, 1023800, 5762300) the length is
		// 4, so it is xy[2], xy[3].
		leg.getDestination().setCoords(xy[xy.length - 2], xy[xy.length - 1]);
		Trip trip = new Trip();
		trip.addPartialTrip(leg);
		trip.setLabel(name);
		trip.setTag("CycleOnPT");
		return trip;
	}

	/** Waits for the background work, running what it posts to the main thread unless told not to. */
	static void waitFor(String what, boolean runMainThread, Callable<Boolean> condition) throws Exception {
		// The condition is checked before each of up to 400 rounds of 50 ms, and once more in the
		// assert below, so a condition met during the last sleep still passes.
		for (int i = 0; i < 400 && !condition.call(); i++) {
			Thread.sleep(50);
			if (runMainThread) {
				// Callers that pass false drain the looper themselves, as save does, to watch each
				// posted step.
				ShadowLooper.idleMainLooper();
			}
		}
		assertTrue(what, condition.call());
	}

	static NVBWCyclePlanner mainScreen() throws Exception {
		final NVBWCyclePlanner screen = MainScreen.start().get();
		// The map configuration must be loaded before tiles() can compute tile keys or the map can
		// draw.
		waitFor("map grid loaded", true, () -> screen.getMapConfig().isLoaded());
		return screen;
	}

	/** Picks the menu entry with the title, as a tap on it does. */
	static void menu(Activity screen, int title) {
		// A fresh menu is built on each call; every item whose title text matches is selected, and
		// if none matches nothing happens.
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
				screen.onOptionsItemSelected(menu.getItem(i));
			}
		}
		// Runs what the selection posted, such as opening an overlay, so the caller sees its
		// result.
		ShadowLooper.idleMainLooper();
	}

	static TripDetailsOverlay selectTrip(NVBWCyclePlanner screen, Trip trip) {
		Command selected = new Command("TRIP_SELECTED");
		selected.setParameter("TRIP", trip);
		// Sends the same command a list selection would, with no sender; the cast below assumes
		// the details overlay is then on top.
		screen.onCommandTriggered(null, selected);
		ShadowLooper.idleMainLooper();
		return (TripDetailsOverlay) screen.getTopOverlay();
	}

	/** A route planned on the main screen (by bike, to the Wilhelma), opened in its details with its profile. */
	static TripDetailsOverlay plannedTrip(NVBWCyclePlanner screen) throws Exception {
		// The search reads its start and end from these global values, which are removed again
		// once the trip is open so they do not leak into later steps.
		GlobalDataManager.getInstance().saveGlobalValue("Origin", RoutePlanningTest.place("street:2003", "address", "Stuttgart", "Schlossplatz"));
		GlobalDataManager.getInstance().saveGlobalValue("Destination", RoutePlanningTest.place("poi:1002", "poi", "Stuttgart", "Wilhelma"));
		RoutePlanningTest.category("CycleOnly").getCheckBox().setChecked(true);
		screen.findViewById(R.id.search_button).performClick();
		ShadowLooper.idleMainLooper();
		// Exactly one cycle-only trip is expected for this search; the list rows are filled
		// afterwards, hence the second wait.
		waitFor("trip found", true, () -> RoutePlanningTest.list("CycleOnly").getTripCount() == 1);
		final ViewGroup rows = (ViewGroup) RoutePlanningTest.list("CycleOnly").findViewById(R.id.container);
		waitFor("trip listed", true, () -> rows.getChildCount() > 0);
		rows.getChildAt(0).performClick();
		// save() builds its own profile only when none is stored, so waiting here makes it use the
		// one fetched for this trip.
		waitFor("its profile", true, () -> GlobalDataManager.getInstance().getGlobalValue("SelectedTripElevationProfile") != null);
		GlobalDataManager.getInstance().removeGlobalValue("Origin");
		GlobalDataManager.getInstance().removeGlobalValue("Destination");
		return (TripDetailsOverlay) screen.getTopOverlay();
	}

	/**
	 * The save button of the trip details: saves the trip (with its elevation profile, else one
	 * made here), or deletes it if saved, and waits for its tiles.
	 */
	static List<String> save(TripDetailsOverlay details) throws Exception {
		// Trips opened through selectTrip have no fetched profile, so one is parsed from a small
		// response and given images.
		if (GlobalDataManager.getInstance().getGlobalValue("SelectedTripElevationProfile") == null) {
			ElevationData elevation = new ElevationData();
			HttpRequest.parseXmlResponse("<efa><ep><img>/profile.png</img><ln>2400</ln></ep></efa>".getBytes(), Xml.Encoding.UTF_8,
					new ElevationRequestResponseHandler(elevation));
			// Both bitmaps give the profile images to store next to the trip, as the
			// .elevation.png and .elevationAxis.png files checked later.
			elevation.setElevationImage(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
			elevation.setElevationAxis(Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888));
			GlobalDataManager.getInstance().saveGlobalValue("SelectedTripElevationProfile", elevation);
		}
		Button button = (Button) details.findViewById(R.id.save_button);
		button.performClick();
		// what the tile job showed on the save button, step by step (the first steps bind the tile service)
		List<String> texts = new ArrayList<String>();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The main thread is not idled by waitFor here, because the lambda runs posted tasks one
		// by one and records the button text after each.
		waitFor("tiles downloaded", false, () -> {
			// done is taken before draining, so one more drain follows the last worker; at least
			// one text must be recorded, which also ends a delete that starts no tile workers.
			boolean done = !texts.isEmpty() && CycleTileManager.pendingWorkers() == 0;
			while (!looper.isIdle()) {
				looper.runOneTask();
				texts.add(button.getText().toString());
			}
			return done;
		});
		// The last entry is the label the button kept once all work ended.
		return texts;
	}

	/** Opens my trips once the saved ones are read (in the background, at start). */
	static ListView myTrips(final NVBWCyclePlanner screen, final int count) throws Exception {
		// Each poll opens my trips again; on a wrong count the overlay is closed with back so the
		// next poll sees a freshly read list.
		waitFor("saved trips listed", true, () -> {
			menu(screen, R.string.menu_my_trips);
			if (((ListView) screen.getTopOverlay().findViewById(R.id.persistent_trips_list_view)).getAdapter().getCount() == count) {
				return true;
			}
			screen.onBackPressed();
			return false;
		});
		// The overlay from the last, successful poll is still open.
		return (ListView) screen.getTopOverlay().findViewById(R.id.persistent_trips_list_view);
	}

	/**
	 * A device with its storage mounted; the caches of earlier tests (tile caches, the file
	 * provider's roots) lie in their (gone) storage.
	 */
	@Before
	public void setUp() throws Exception {
		mountedStorageWithoutCaches();
	}

	static void mountedStorageWithoutCaches() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The storage manager's static instance is cleared by reflection so its next getInstance
		// builds a new one over the emptied storage.
		Field instance = ExternalStorageManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// FileProvider keeps its roots in this static map; clearing it stops roots of a deleted
		// storage from being reused.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((java.util.Map<?, ?>) roots.get(null)).clear();
		delete(RuntimeEnvironment.getApplication().getExternalFilesDir(null));
		delete(Environment.getExternalStorageDirectory());
	}

	private static void delete(File file) {
		// listFiles gives null for a plain or missing file; children go first because a directory
		// that is not empty cannot be deleted.
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	static File customTrips(Activity screen) {
		return new File(screen.getExternalFilesDir(null), "persistantTrips/1/customTrips");
	}

	static Set<String> tiles(MapConfiguration config, Trip trip) {
		// A sorted set merges tiles that several zoom levels or routes share, so set differences
		// between trips work.
		Set<String> keys = new TreeSet<String>();
		// Tile keys for the route are gathered over every zoom level the app keeps for saved
		// trips.
		for (int zoom : AppConfig.getInstance().CyclePath_PersistentZoomLevels) {
			keys.addAll(TileDownloader.tilesForRoute(trip.getPartialTrip(0).getRoute().getPoints(), config, zoom));
		}
		return keys;
	}

	static TripMetaData meta(File file) throws Exception {
		// The file must hold one serialized TripMetaData; try-with-resources closes the stream
		// even when reading fails.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (TripMetaData) in.readObject();
		}
	}

	@Test
	public void aSavedTripKeepsItsFilesAndTilesAndIsMarkedOffline() throws Exception {
		NVBWCyclePlanner screen = mainScreen();
		TripDetailsOverlay details = plannedTrip(screen);
		Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");

		List<String> texts = save(details);

		String[] saved = customTrips(screen).list();
		// Each saved trip writes five files (the four suffixes below plus .meta), so five files
		// give one trip.
		assertEquals(1, saved.length / 5);
		// The id is the file name up to its first dot, as in id.trip.
		String id = saved[0].substring(0, saved[0].indexOf('.'));
		for (String suffix : new String[] {".trip", ".elevation", ".elevation.png", ".elevationAxis.png"}) {
			assertTrue(suffix, new File(customTrips(screen), id + suffix).exists());
		}
		TripMetaData meta = meta(new File(customTrips(screen), id + ".meta"));
		assertTrue((Long) meta.get("DATETIME_SAVED") > 0);
		LinkedCache cache = ExternalStorageManager.getInstance().getCache(LinkedMapTilesCache.class);
		for (String key : tiles(screen.getMapConfig(), trip)) {
			assertTrue(key, cache.inCache(key));
		}
		// The tile job shows its progress as a percentage such as "42%" on the button.
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("\\d+%")));
		assertEquals(I18n.get("TripDetails.Delete"), texts.get(texts.size() - 1));
		assertEquals(View.VISIBLE, details.findViewById(R.id.perisstent_trip_offline_flag).getVisibility());
	}

	@Test
	public void deletingSavedTripsKeepsTheTilesAnotherTripUses() throws Exception {
		NVBWCyclePlanner screen = mainScreen();
		TripDetailsOverlay firstDetails = plannedTrip(screen);
		Trip first = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
		// A second trip, partly sharing the first one's area, so some tiles are used by both.
		Trip second = cycleTrip("Wangen", 1023800, 5762300, 1036000, 5763000);
		save(firstDetails);
		TripDetailsOverlay secondDetails = selectTrip(screen, second);
		save(secondDetails);
		// Back closes the second details so the first one's save button is pressed next.
		screen.onBackPressed();
		ShadowLooper.idleMainLooper();

		// the save button of saved trip details deletes it
		save(firstDetails);

		// After deleting the first trip only the second one's five files remain.
		assertEquals(5, customTrips(screen).list().length);
		LinkedCache cache = ExternalStorageManager.getInstance().getCache(LinkedMapTilesCache.class);
		Set<String> firstOnly = tiles(screen.getMapConfig(), first);
		firstOnly.removeAll(tiles(screen.getMapConfig(), second));
		// The first trip must own tiles of its own, or the loop below would check nothing.
		assertFalse(firstOnly.isEmpty());
		for (String key : firstOnly) {
			assertFalse(key, cache.inCache(key));
		}
		for (String key : tiles(screen.getMapConfig(), second)) {
			assertTrue(key, cache.inCache(key));
		}
		assertEquals(I18n.get("TripDetails.Save"), ((Button) firstDetails.findViewById(R.id.save_button)).getText().toString());

		// the second deleted too, its tiles go; saved again, they are downloaded again
		save(secondDetails);
		for (String key : tiles(screen.getMapConfig(), second)) {
			assertFalse(key, cache.inCache(key));
		}
		assertEquals(I18n.get("TripDetails.Save"), ((Button) secondDetails.findViewById(R.id.save_button)).getText().toString());
		// Saving again after the delete downloads the same tiles again.
		save(secondDetails);
		for (String key : tiles(screen.getMapConfig(), second)) {
			assertTrue(key, cache.inCache(key));
		}
	}

	@Test
	public void aSavedTripOpensWithoutTheNetworkItsTilesFromTheCache() throws Exception {
		NVBWCyclePlanner first = mainScreen();
		save(selectTrip(first, cycleTrip("Schlossplatz", 1022224, 5761562, 1023800, 5762300)));
		// A second main screen reads the trips saved by the first one from storage, as after a
		// restart.
		final NVBWCyclePlanner screen = mainScreen();
		ListView list = myTrips(screen, 1);
		// The proxy settings are kept so the finally block can put them back.
		String[] proxy = {System.getProperty("http.proxyPort"), System.getProperty("https.proxyHost")};
		try {
			// no network: every request goes to a port where nothing listens
			System.setProperty("http.proxyPort", "9");
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", "9");
			list.getAdapter().getView(0, null, list).performClick();
			ShadowLooper.idleMainLooper();
			TripDetailsOverlay details = (TripDetailsOverlay) screen.getTopOverlay();
			assertEquals("Schlossplatz", ((Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip")).getLabel());
			assertEquals(I18n.get("TripDetails.Delete"), ((Button) details.findViewById(R.id.save_button)).getText().toString());

			// its map button: the route drawn on the map
			details.findViewById(R.id.map_button).performClick();
			ShadowLooper.idleMainLooper();
			// The trip was built from two points, so the drawn route has two.
			assertEquals(2, drawnRoute(screen).size());
			// centred on the route; zoomed out to the deepest level saved with it (the fit, 14, lies past them)
			assertEquals(1023012, screen.getMapView().getCenterX(), 1);
			screen.getMapView().setZoomlevel(13);
			final int[] drawn = new int[1];
			// The canvas counts drawBitmap calls instead of drawing, so each tile the layer takes
			// from the cache adds one.
			screen.getCurrentTiledLayer().draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
				@Override
				public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
					drawn[0]++;
				}
			});
			assertTrue("tiles drawn from the cache", drawn[0] > 0);
		} finally {
			System.setProperty("http.proxyPort", proxy[0]);
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}

	/** The points of the route the map's trip layer draws. */
	static List<RoutePoint> drawnRoute(NVBWCyclePlanner screen) {
		// The first trip layer that holds a trip gives the points; with none, the test fails.
		for (ILayer layer : screen.getMapView().getLayers()) {
			if (layer instanceof TripLayer && ((TripLayer) layer).getTrip() != null) {
				return ((TripLayer) layer).getTrip().getPartialTrip(0).getRoute().getPoints();
			}
		}
		throw new AssertionError("no route drawn on the map");
	}

	static File predefinedTrips(Activity screen) {
		return new File(screen.getExternalFilesDir(null), "persistantTrips/1/predefinedTrips");
	}

	/** The three themed routes are stored with their profiles, and nothing was written for a second. */
	static boolean themedRoutesStored(Activity screen) {
		long newest = 0;
		for (String id : new String[] {"101", "102", "103"}) {
			File elevation = new File(predefinedTrips(screen), id + ".elevation");
			// lastModified gives 0 for a missing file, so the newest time covers only files
			// already written.
			newest = Math.max(newest, Math.max(elevation.lastModified(), new File(predefinedTrips(screen), id + ".meta").lastModified()));
			if (!elevation.exists()) {
				return false;
			}
		}
		// True only once the newest write is over a second old, so the background fetch has
		// settled.
		return System.currentTimeMillis() - newest > 1000;
	}

	@Test
	public void aThemedRouteInARowThatShowedASavedTripShowsNothingOfThatTrip() {
		PersistentTrip saved = new PersistentTrip();
		saved.setTrip(cycleTrip("Schlossplatz", 1022224, 5761562, 1023800, 5762300));
		saved.setMetaData(new TripMetaData());
		// A save date that row 0 shows and that row 1 must not keep.
		saved.getMetaData().set("DATETIME_SAVED", 1765000000000L);
		PersistentTrip themed = new PersistentTrip();
		themed.setTrip(cycleTrip("Neckartal", 1022224, 5761562, 1036000, 5763000));
		themed.setMetaData(new TripMetaData());
		themed.getMetaData().set("THEMED_ROUTE", true);
		PersistentCycleRouteListAdapter adapter = new PersistentCycleRouteListAdapter(RuntimeEnvironment.getApplication(), 0, null, null);
		adapter.add(saved);
		adapter.add(themed);

		// Row 0's view is passed back as the view to reuse for row 1, so row 1 must clear the
		// saved trip's label and date.
		View row = adapter.getView(1, adapter.getView(0, null, null), null);
		assertEquals("", ((TextView) row.findViewById(R.id.persistent_trip_label)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.saved_date)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.it_trip_label).getVisibility());
	}

	@Test
	public void themedRoutesAreFetchedAndOnlyChangedOnesAgain() throws Exception {
		final NVBWCyclePlanner screen = mainScreen();
		waitFor("themed routes with profiles", true, () -> themedRoutesStored(screen));
		for (String id : new String[] {"101", "102", "103"}) {
			// A fixed time of 1000 ms shows later whether a route's file was written again.
			assertTrue(new File(predefinedTrips(screen), id + ".trip").setLastModified(1000));
		}
		// route 102 was last updated before its content changed (2026-04-12)
		File meta102 = new File(predefinedTrips(screen), "102.meta");
		TripMetaData meta = meta(meta102);
		meta.set("LastUpdate", 1775000000000L);
		// Only route 102's metadata is written back with the older update time.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(meta102))) {
			out.writeObject(meta);
		}

		// A new main screen fetches the themed routes again and compares them with the stored
		// ones.
		mainScreen();
		waitFor("changed route fetched again", true, () -> new File(predefinedTrips(screen), "102.trip").lastModified() != 1000);
		// Gives the other routes time to be rewritten if they wrongly were, before their times are
		// checked.
		Thread.sleep(500);
		assertEquals(1000, new File(predefinedTrips(screen), "101.trip").lastModified());
		assertEquals(1000, new File(predefinedTrips(screen), "103.trip").lastModified());
	}

	@Test
	public void aThemedRouteIsSavedWithItsTiles() throws Exception {
		final NVBWCyclePlanner screen = mainScreen();
		waitFor("themed routes fetched", true, () -> themedRoutesStored(screen));
		menu(screen, R.string.menu_all_trips);
		ListView list = (ListView) screen.getTopOverlay().findViewById(R.id.persistent_trips_list_view);
		// The all trips list holds exactly the three themed routes.
		assertEquals(3, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).performClick();
		ShadowLooper.idleMainLooper();
		TripDetailsOverlay details = (TripDetailsOverlay) screen.getTopOverlay();
		assertTrue(details.isThemedRoute());
		Trip route = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
		assertEquals(I18n.get("TripDetails.Save"), ((Button) details.findViewById(R.id.save_button)).getText().toString());

		List<String> texts = save(details);

		// The route's id is chosen by its label's start; any label other than the first two maps
		// to 103.
		String id = route.getLabel().startsWith("Neckartal") ? "101" : route.getLabel().startsWith("Filder") ? "102" : "103";
		// A saved themed route keeps its files and is marked in its metadata as having its tiles
		// saved.
		assertEquals(Boolean.TRUE, meta(new File(predefinedTrips(screen), id + ".meta")).get("TILES_SAVED"));
		LinkedCache cache = ExternalStorageManager.getInstance().getCache(LinkedMapTilesCache.class);
		for (String key : tiles(screen.getMapConfig(), route)) {
			assertTrue(key, cache.inCache(key));
		}
		assertEquals(I18n.get("TripDetails.Delete"), texts.get(texts.size() - 1));
		// Saving leaves the details overlay open.
		assertNotNull(screen.getTopOverlay());
	}
}
