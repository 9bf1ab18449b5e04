/*
 * Drives the GPX import the way another app would trigger it. `open` hands generated GPX bytes to
 * the content resolver, runs the splash past its delay and returns the intent the splash would
 * start next. The first import's intent then starts the main screen, which is checked for the trip
 * stored under "SelectedTrip" and the climb figures in its description. For the second and third
 * imports the returned intent is discarded, and the outcome is read only from the latest toast.
 * The importer's static instance is reset first so that nothing from an earlier test carries over.
 */
package com.ixvatro.NVBWCyclePlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.model.GpxImporter;
import com.ixvatro.MDVCyclePlanner.ui.TripDetailsOverlay;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.testing.MainScreen;
import com.ixvatro.testing.ShadowSaxXml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * A GPX file opened from another app (a VIEW intent with a content:// URI): the track comes up
 * on the main screen as a trip; a track with too many points or outside the region gives its toast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class GpxImportTest {

	@Test
	public void viewIntentImportsTheTrackOrTellsWhyNot() throws Exception {
		// Sets the private static field "instance" to null by reflection, so the importer starts
		// without state from an earlier test; this has to happen before the first intent is
		// opened.
		Field instance = GpxImporter.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);

		// Stuttgart, two points
		Intent next = open("tour", gpx(2, 48.78, 9.18));
		NVBWCyclePlanner main = MainScreen.start(next).get();
		assertTrue(main.getTopOverlay() instanceof TripDetailsOverlay);
		Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
		// The leg must carry mot 107 and exactly the two generated points, so the track is taken
		// over point for point.
		assertEquals(107, trip.getPartialTrips().get(0).getMot());
		assertEquals(2, trip.getPartialTrips().get(0).getRoute().getNumRoutePoints());
		// the track climbs 10 m: its figures in the trip's description
		String description = ((TextView) main.findViewById(R.id.trip_description)).getText().toString();
		// Only the template's first line holds the climb figures. Two points at elevations 250 and
		// 260 climb 10 and descend 0, so those values replace the placeholders to give the
		// expected prefix.
		String figures = main.getString(R.string.it_trip_description_template).split("\n")[0];
		assertTrue(description, description.startsWith(figures.replace("${upward}", "10").replace("${downward}", "0")));

		// 10001 points exceed the importer's point limit, so the import stops with the
		// too-many-points toast.
		open("long", gpx(10001, 48.78, 9.18));
		assertEquals(main.getString(R.string.gpx_track_has_to_many_points), ShadowToast.getTextOfLatestToast());

		// Berlin
		open("far", gpx(2, 52.52, 13.40));
		// Coordinates near Berlin lie outside the accepted region, so the out-of-bounds toast
		// comes up instead of a trip.
		assertEquals(main.getString(R.string.gpx_track_not_in_bounds), ShadowToast.getTextOfLatestToast());
	}

	/** The launcher opened with the file; returns what the splash starts next. */
	private static Intent open(String name, String gpx) {
		// Registers the generated bytes for this URI on the shadow content resolver, so that
		// opening the URI reads them.
		Uri uri = Uri.parse("content://downloads/" + name + ".gpx");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
				new ByteArrayInputStream(gpx.getBytes()));
		Intent view = new Intent(Intent.ACTION_VIEW, uri);
		StartupScreen splash = Robolectric.buildActivity(StartupScreen.class, view).setup().get();
		// Advances the main looper 2100 ms, past the splash's 2 s delay, so the splash has already
		// started its successor when the queue is read.
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		return shadowOf(splash).getNextStartedActivity();
	}

	/**
	 * Builds one GPX 1.1 track segment. Each point lies 0.0001 degrees further north while the
	 * longitude stays fixed, and elevations alternate between 250 and 260. For example, three
	 * points get latitudes of about 48.78, 48.7801 and 48.7802 and elevations 250, 260, 250.
	 */
	private static String gpx(int points, double lat, double lon) {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>Tour</name><trkseg>");
		for (int i = 0; i < points; i++) {
			s.append("<trkpt lat=\"").append(lat + i * 0.0001).append("\" lon=\"").append(lon).append("\"><ele>")
					.append(250 + 10 * (i % 2)).append("</ele></trkpt>");
		}
		return s.append("</trkseg></trk></gpx>").toString();
	}
}
