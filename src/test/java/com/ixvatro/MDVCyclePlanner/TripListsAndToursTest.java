/*
 * Robolectric tests of the lists reached from the main screen's menu: the tour search with its
 * category, region, length and rise filters and paging, tour details, my trips with its sorting,
 * and saved GPX tracks with sharing, map display and deletion. They reuse the helpers and storage
 * reset of SavedTripsTest. Trips and tracks go into storage through the screen's SAVE_TRIP and
 * SAVE_GPX_TRACK commands. Results are read from the top overlay, the dialogs Robolectric records
 * and the intents the screen starts. Local helpers add dialog handling, share intent lookup, GPX
 * track building and checks that a drawn route lies on the screen at the expected coordinates.
 */
package com.ixvatro.MDVCyclePlanner;

import static com.ixvatro.MDVCyclePlanner.SavedTripsTest.cycleTrip;
import static com.ixvatro.MDVCyclePlanner.SavedTripsTest.mainScreen;
import static com.ixvatro.MDVCyclePlanner.SavedTripsTest.menu;
import static com.ixvatro.MDVCyclePlanner.SavedTripsTest.myTrips;
import static com.ixvatro.MDVCyclePlanner.SavedTripsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.map.TripLayer;
import com.ixvatro.MDVCyclePlanner.model.PersistentGpxTrack;
import com.ixvatro.MDVCyclePlanner.model.PersistentTrip;
import com.ixvatro.MDVCyclePlanner.ui.PersistentGpxTrackDetailsOverlay;
import com.ixvatro.MDVCyclePlanner.ui.TourDetailsOverlay;
import com.ixvatro.MDVCyclePlanner.ui.TourListAdapter;
import com.ixvatro.NVBWCyclePlanner.NVBWCyclePlanner;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.gpx.basic.GPXTrack;
import com.ixvatro.common.gpx.basic.GPXTrackSegment;
import com.ixvatro.common.gpx.basic.GPXWaypoint;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MdvMap;
import com.ixvatro.common.map.layer.ILayer;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;
import com.ixvatro.testing.ShadowSaxXml;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The lists of trips from the main screen's menu: all trips with the tour search against the
 * replacement tour portal, tour details, my trips and the saved GPX tracks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class TripListsAndToursTest {

	@Before
	public void setUp() throws Exception {
		SavedTripsTest.mountedStorageWithoutCaches();
	}

	/** All trips with the tour search filtered by a category, a region and a length, its results. */
	private static ListView searchTours(final NVBWCyclePlanner screen) throws Exception {
		menu(screen, R.string.menu_all_trips);
		final View all = screen.getTopOverlay();
		final TextView what = (TextView) all.findViewById(R.id.categories_button);
		TextView where = (TextView) all.findViewById(R.id.regions_button);
		// Categories and regions arrive in the background, so this polls until the button has text
		// and the category dialog lists three entries. Each poll opens the dialog anew.
		waitFor("categories and regions", true, () -> !what.getText().toString().isEmpty()
				&& ((ListView) showDialog(what).findViewById(R.id.categories_listview)).getAdapter().getCount() == 3);

		Dialog categories = showDialog(what);
		ListView categoryList = (ListView) categories.findViewById(R.id.categories_listview);
		// Row 1 is the category that must appear as Mountainbike. Progress 72 on the distance bar
		// must show as 50 km in the button text.
		categoryList.getAdapter().getView(1, null, categoryList).performClick();
		((SeekBar) categories.findViewById(R.id.distance_seekbar)).setProgress(72);
		categories.findViewById(R.id.close_button).performClick();
		assertTrue(what.getText().toString(), what.getText().toString().endsWith(": 50 km, Mountainbike"));

		ListView regionList = (ListView) showDialog(where).findViewById(R.id.regions_listview);
		// Row 1 of the regions must show as "Schwäbische Alb".
		regionList.getAdapter().getView(1, null, regionList).performClick();
		assertEquals("Schwäbische Alb", where.getText().toString());

		all.findViewById(R.id.search_button).performClick();
		final ListView list = (ListView) all.findViewById(R.id.persistent_trips_list_view);
		// The list's adapter becomes a TourListAdapter when results arrive, so the wait checks
		// both the adapter's type and a non-empty count.
		waitFor("tours found", true, () -> list.getAdapter() instanceof TourListAdapter && list.getAdapter().getCount() > 0);
		return list;
	}

	/** The attachment of the share chooser the screen started. */
	private static Uri sharedFile(final NVBWCyclePlanner screen) throws Exception {
		final Intent[] chooser = new Intent[1];
		waitFor("shared", true, () -> {
			// Started activities are taken in order, and any intent that is not a chooser is
			// dropped. The loop stops at the first chooser or when none are left, so the next poll
			// resumes with newer intents.
			for (Intent started; chooser[0] == null && (started = shadowOf(screen).getNextStartedActivity()) != null; ) {
				chooser[0] = Intent.ACTION_CHOOSER.equals(started.getAction()) ? started : null;
			}
			return chooser[0] != null;
		});
		// The chooser wraps the send intent, whose stream extra holds the shared file's URI.
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		return send.getParcelableExtra(Intent.EXTRA_STREAM);
	}

	private static Dialog showDialog(TextView button) {
		button.performClick();
		// Robolectric records each dialog shown, and the one this click opened is the latest.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void theTourSearchFiltersPagesToTheLastPageAndResets() throws Exception {
		NVBWCyclePlanner screen = mainScreen();
		final ListView list = searchTours(screen);
		// one tour passes the filters, then the "load more" row
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("5003", ((TourListAdapter) list.getAdapter()).getItem(0).getId());

		// Clicking the load more row fetches the next page. On the last page that row is gone and
		// only the tour remains, so the count drops to 1.
		list.getAdapter().getView(1, null, list).performClick();
		waitFor("last page reached", true, () -> list.getAdapter().getCount() == 1);

		// a max rise (200 m) below the tour's ascent (250 m) leaves none
		View all = screen.getTopOverlay();
		((SeekBar) showDialog((TextView) all.findViewById(R.id.categories_button)).findViewById(R.id.rise_seekbar)).setProgress(30);
		all.findViewById(R.id.search_button).performClick();
		final Dialog searching = ShadowDialog.getLatestDialog();
		// The search shows a progress dialog, and its closing marks the end of the search.
		waitFor("searched", true, () -> !searching.isShowing());
		assertEquals(0, list.getAdapter().getCount());

		// Reset must set both filter buttons back to all and replace the tour adapter.
		all.findViewById(R.id.reset_button).performClick();
		assertEquals(screen.getString(R.string.all), ((TextView) all.findViewById(R.id.categories_button)).getText().toString());
		assertEquals(screen.getString(R.string.all), ((TextView) all.findViewById(R.id.regions_button)).getText().toString());
		assertFalse(list.getAdapter() instanceof TourListAdapter);
	}

	@Test
	public void tourDetailsShareTheTourGpxAndShowItsTrackOnTheMap() throws Exception {
		final NVBWCyclePlanner screen = mainScreen();
		ListView list = searchTours(screen);
		list.getAdapter().getView(0, null, list).performClick();
		waitFor("tour details", true, () -> screen.getTopOverlay() instanceof TourDetailsOverlay);
		final View details = screen.getTopOverlay();
		assertEquals("Albtrauf-Trail", ((TextView) details.findViewById(R.id.tour_label)).getText().toString());
		assertTrue(((TextView) details.findViewById(R.id.highest_point)).getText().toString().endsWith(": 770 m"));
		assertTrue(((TextView) details.findViewById(R.id.difficulty)).getText().toString().endsWith(I18n.get("OutdoorActive.Difficulty.3")));
		assertEquals(2, ((ViewPager) details.findViewById(R.id.image_view_pager)).getAdapter().getCount());
		// the image loader hands on its images after 100 ms
		waitFor("elevation image", false, () -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return ((ImageView) details.findViewById(R.id.elevation_profile)).getDrawable() != null;
		});
		assertTrue(shadowOf((WebView) details.findViewById(R.id.description_webview)).getLastLoadDataWithBaseURL().data.contains("Steile Anstiege"));
		assertEquals(screen.getString(R.string.outdoor_active_source) + " Tourenportal", ((TextView) details.findViewById(R.id.tour_source)).getText().toString());

		details.findViewById(R.id.share_button).performClick();
		// A content URI is shared. The file behind it is written under downloadedGpxTracks, in a
		// directory named by the tour id.
		Uri gpx = sharedFile(screen);
		assertEquals("content", gpx.getScheme());
		File file = new File(screen.getExternalFilesDir(null), "downloadedGpxTracks/5003/5003.gpx");
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("<trkpt lat=\"48.55\" lon=\"9.4\">"));
		assertTrue(gpx.getPath().endsWith("5003.gpx"));

		// The map button closes the details, leaving no overlay on top, and draws the tour's five
		// track points.
		details.findViewById(R.id.map_button).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(screen.getTopOverlay());
		List<RoutePoint> route = drawnRoute(screen);
		assertEquals(5, route.size());
		// The first and last drawn points must match the track's ends, at lon 9.4, lat 48.55 and
		// lon 9.49, lat 48.54.
		assertAt(9.4, 48.55, route.get(0));
		assertAt(9.49, 48.54, route.get(4));
	}

	/** The route the map draws over its tiles, all of it on the screen. */
	private static List<RoutePoint> drawnRoute(NVBWCyclePlanner screen) {
		// Unlike SavedTripsTest.drawnRoute, this also requires every point to lie within the map
		// view in pixels. That holds only if the map was moved and zoomed to show the whole route.
		MdvMap map = screen.getMapView();
		for (ILayer layer : map.getLayers()) {
			if (layer instanceof TripLayer && ((TripLayer) layer).getTrip() != null) {
				List<RoutePoint> points = ((TripLayer) layer).getTrip().getPartialTrip(0).getRoute().getPoints();
				for (RoutePoint p : points) {
					assertTrue(map.toPixelX(p.x) >= 0 && map.toPixelX(p.x) <= map.getWidth());
					assertTrue(map.toPixelY(p.y) >= 0 && map.toPixelY(p.y) <= map.getHeight());
				}
				return points;
			}
		}
		throw new AssertionError("no route drawn on the map");
	}

	private static void assertAt(double lon, double lat, RoutePoint point) {
		// Expected lon and lat are converted to MRCV, the coordinates the route points hold, and
		// compared allowing a difference of 1.
		Coordinate at = new CoordinateTransformer("WGS84[DD.ddddd]", "MRCV").transformCoordinate(new Coordinate(lon, lat));
		assertEquals(at.getX(), point.x, 1);
		assertEquals(at.getY(), point.y, 1);
	}

	private static GPXTrack track(String name, double lon, double lat, double toLon) {
		GPXTrackSegment segment = new GPXTrackSegment();
		// Makes five points at one latitude: the step is a quarter of the span, and the 1e-9 slack
		// keeps the last point when rounding in the summed step overshoots toLon. For 9.18 to
		// 9.2249 the step is 0.011225, giving 9.18, 9.191225, 9.20245, 9.213675 and 9.2249. toLon
		// must be greater than lon, because a zero step never ends the loop.
		for (double x = lon; x <= toLon + 1e-9; x += (toLon - lon) / 4) {
			segment.addTrackPoint(new GPXWaypoint(lat, x));
		}
		GPXTrack track = new GPXTrack();
		track.setName(name);
		track.addTrackSegment(segment);
		return track;
	}

	private static void saveTrip(NVBWCyclePlanner screen, Trip trip) throws Exception {
		Command save = new Command("SAVE_TRIP");
		save.setParameter("TRIP", trip);
		screen.onCommandTriggered(null, save);
		// The short pause keeps consecutive saves apart in time, so sorting by save time sees
		// distinct values.
		Thread.sleep(5);
	}

	/** The names in the list's order. */
	private static List<String> order(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are either PersistentTrip or PersistentGpxTrack; any other item fails the
			// cast.
			Object item = list.getAdapter().getItem(i);
			names.add(item instanceof PersistentTrip ? ((PersistentTrip) item).getTrip().getLabel()
					: ((PersistentGpxTrack) item).getGpxTrack().getName());
		}
		return names;
	}

	@Test
	public void myTripsWarnWhenEmptyAndSortByLengthSaveTimeAndDuration() throws Exception {
		NVBWCyclePlanner screen = mainScreen();
		// With nothing saved, the list is empty and shows the no custom trips warning.
		myTrips(screen, 0);
		TextView warning = (TextView) screen.getTopOverlay().findViewById(R.id.empty_list_warning);
		assertEquals(View.VISIBLE, warning.getVisibility());
		assertEquals(I18n.get("TripList.NoCustomTripsAvailable"), warning.getText().toString());
		screen.onBackPressed();

		// a 2 km walk, a 12 km ride, then a 5 km GPX track (a ride)
		Trip walk = cycleTrip("Walk", 1022224, 5761562, 1024224, 5761562);
		// The walk keeps cycleTrip's route of 2000 MRCV units (1022224 to 1024224) but gets mot
		// 100 instead of 107. The ride spans 12000 units.
		walk.getPartialTrip(0).setMot(100);
		saveTrip(screen, walk);
		saveTrip(screen, cycleTrip("Ride", 1022224, 5761562, 1034224, 5761562));
		Command saveGpx = new Command("SAVE_GPX_TRACK");
		saveGpx.setParameter("PERSISTENT_GPX_TRACK", new PersistentGpxTrack(track("Track", 9.18, 48.78, 9.2249), String.valueOf(System.currentTimeMillis())));
		screen.onCommandTriggered(null, saveGpx);

		ListView list = myTrips(screen, 3);
		Spinner sorting = (Spinner) screen.getTopOverlay().findViewById(R.id.sorting_spinner);
		// The spinner's listener is called directly with positions 0, 1 and 2. Position 0 orders
		// by length (walk, track, ride). Position 1 puts the latest save first, since the track
		// was saved last and the walk first. Position 2 gives the duration order.
		sorting.getOnItemSelectedListener().onItemSelected(sorting, null, 0, 0);
		assertEquals(Arrays.asList("Walk", "Track", "Ride"), order(list));
		sorting.getOnItemSelectedListener().onItemSelected(sorting, null, 1, 1);
		assertEquals(Arrays.asList("Track", "Ride", "Walk"), order(list));
		sorting.getOnItemSelectedListener().onItemSelected(sorting, null, 2, 2);
		assertEquals(Arrays.asList("Track", "Walk", "Ride"), order(list));
	}

	@Test
	public void aSavedGpxTrackIsSharedShownOnTheMapAndDeleted() throws Exception {
		final NVBWCyclePlanner screen = mainScreen();
		// The current time as id names the track's directory under persistentGpxTracks and its
		// shared file, id plus .gpx.
		String id = String.valueOf(System.currentTimeMillis());
		Command saveGpx = new Command("SAVE_GPX_TRACK");
		saveGpx.setParameter("PERSISTENT_GPX_TRACK", new PersistentGpxTrack(track("Track", 9.18, 48.78, 9.2249), id));
		screen.onCommandTriggered(null, saveGpx);

		ListView list = myTrips(screen, 1);
		list.getAdapter().getView(0, null, list).performClick();
		ShadowLooper.idleMainLooper();
		View details = screen.getTopOverlay();
		assertTrue(details instanceof PersistentGpxTrackDetailsOverlay);

		details.findViewById(R.id.share_button).performClick();
		Uri gpx = sharedFile(screen);
		assertEquals("content", gpx.getScheme());
		assertTrue(gpx.getPath().endsWith(id + ".gpx"));

		details.findViewById(R.id.map_button).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(screen.getTopOverlay());
		List<RoutePoint> route = drawnRoute(screen);
		assertEquals(5, route.size());
		assertAt(9.18, 48.78, route.get(0));
		assertAt(9.2249, 48.78, route.get(4));

		// My trips is opened again because the map button closed the overlay.
		list = myTrips(screen, 1);
		list.getAdapter().getView(0, null, list).performClick();
		ShadowLooper.idleMainLooper();
		screen.getTopOverlay().findViewById(R.id.delete_button).performClick();
		ShadowLooper.idleMainLooper();
		// Deleting removes the track's directory and closes its details, after which the list is
		// empty.
		assertFalse(new File(screen.getExternalFilesDir(null), "persistentGpxTracks/" + id).exists());
		assertFalse(screen.getTopOverlay() instanceof PersistentGpxTrackDetailsOverlay);
		assertEquals(0, myTrips(screen, 0).getAdapter().getCount());
	}
}
