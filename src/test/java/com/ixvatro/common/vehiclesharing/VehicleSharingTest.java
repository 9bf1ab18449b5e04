/*
 * Drives the main screen activity started by MainScreen against the booking service. Tests click
 * through overlays, while helpers call MobisysVehicleSharingManager directly to sign in, book or
 * list bookings. Each manager call starts a process whose end is reported by type to a listener.
 * run installs that listener and waits for the matching type, and await pumps the main looper
 * between polls. Every asynchronous step is therefore awaited before the next assertion. A booking
 * made through a helper earlier in a test shapes what the later steps of that test see.
 */
package com.ixvatro.common.vehiclesharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.ui.OdvDetailsOverlay;
import com.ixvatro.MDVCyclePlanner.ui.TripDetailsOverlay;
import com.ixvatro.MDVCyclePlanner.ui.VehicleBookingConfirmationOverlay;
import com.ixvatro.MDVCyclePlanner.ui.VehicleBookingLoginOverlay;
import com.ixvatro.MDVCyclePlanner.ui.VehicleBookingOverlay;
import com.ixvatro.NVBWCyclePlanner.NVBWCyclePlanner;
import com.ixvatro.NVBWCyclePlanner.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MdvMap;
import com.ixvatro.common.map.layer.ILayer;
import com.ixvatro.common.map.layer.VehicleSharingLayer;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.vehiclesharing.mobisys.MobisysVehicleSharingManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.POICategory;
import com.ixvatro.testing.MainScreen;
import com.ixvatro.testing.ShadowSaxXml;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Vehicle sharing from the main screen against the replacement booking service: the bike-sharing
 * stations on the map, booking from a place and from a trip's sharing leg, and the booking rule.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class VehicleSharingTest {

	private static final long HOUR = 3600 * 1000L;

	private NVBWCyclePlanner activity;

	@Before
	public void startMainScreen() throws Exception {
		activity = MainScreen.start().get();
	}

	@Test
	public void bikeStationsOnTheMapShowTheirFreeVehiclesButNoCarStations() throws Exception {
		// Waits until the main map's config has loaded before opening the map settings.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getMapConfig().isLoaded();
			}
		});
		// the bike-sharing stations turned on in the map settings of the main screen's menu
		RoboMenu menu = new RoboMenu(activity);
		// Building the menu and selecting its first item opens the dialog holding the POI list.
		// Rows are clicked through their adapter views, once per category whose drawing classes
		// include CALL_A_BIKE.
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.getItem(0));
		ListView pois = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.poi_list_view);
		for (int i = 0; i < pois.getAdapter().getCount(); i++) {
			if (((POICategory) pois.getAdapter().getItem(i)).getDrawingClasses().contains("CALL_A_BIKE")) {
				pois.getAdapter().getView(i, null, pois).performClick();
			}
		}
		final MdvMap map = activity.getMapView();
		// Centres on the map's start point at zoom 13. The layer fills asynchronously, so it is
		// polled until both bike stations are among its points.
		map.setCenter(1022224, 5761562);
		map.setZoomlevel(13);
		final VehicleSharingLayer layer = sharingLayer(map);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return names(layer).contains("Radstation Schlossplatz") && names(layer).contains("Radstation Marienplatz");
			}
		});
		// Only bike categories were switched on, so a car-sharing station must not be among the
		// points.
		assertFalse(names(layer).contains("Carsharing Hauptbahnhof"));

		// A tap at map point (1022400, 5762300), converted to pixels, must show that station's
		// tooltip with its free count. Clicking the tooltip opens the place details with the
		// booking button visible.
		assertTrue(map.tap(map.toPixelX(1022400), map.toPixelY(5762300)));
		assertTrue(text(map.getShownTooltip()).contains("Radstation Schlossplatz"));
		assertTrue(text(map.getShownTooltip()).contains("Frei: 1"));
		map.getShownTooltip().performClick();
		OdvDetailsOverlay details = (OdvDetailsOverlay) activity.getTopOverlay();
		assertEquals(View.VISIBLE, details.findViewById(R.id.booking_button).getVisibility());
	}

	@Test
	public void aPlaceIsBookedAfterSigningIn() throws Exception {
		// signed out, as the car settings' logout leaves it
		ProfileManager.getInstance().removeAppPreference("PREF_VEHICLE_SHARING_LOGIN");
		ProfileManager.getInstance().removeAppPreference("mobility_sessiontoken");
		openPlaceDetails(station("share:101", "Radstation Hauptbahnhof"));
		activity.getTopOverlay().findViewById(R.id.booking_button).performClick();
		awaitTop(VehicleBookingOverlay.class);
		// awaitView waits until the booking overlay has its action button at all, then returns it
		// for the click below.
		View book = awaitView(R.id.vehicle_sharing_action_button);
		assertTrue(text(activity.getTopOverlay()).contains("Freie Fahrzeuge: 2"));

		book.performClick();
		// Being signed out, the book button leads to the login overlay first. After signing in,
		// the confirmation overlay names the vehicle and the station.
		awaitTop(VehicleBookingLoginOverlay.class);
		((EditText) activity.getTopOverlay().findViewById(R.id.vehicle_sharing_user)).setText("anna");
		((EditText) activity.getTopOverlay().findViewById(R.id.vehicle_sharing_password)).setText("secret");
		activity.getTopOverlay().findViewById(R.id.vehicle_sharing_action_button).performClick();
		awaitTop(VehicleBookingConfirmationOverlay.class);
		assertTrue(text(activity.getTopOverlay()).contains("Stadtrad 1 in Stuttgart, Radstation Hauptbahnhof"));

		activity.getTopOverlay().findViewById(R.id.vehicle_sharing_action_button).performClick();
		// Confirming returns to the place details with a toast. The service then lists exactly one
		// active booking, with vehicle ID b101-1.
		awaitTop(OdvDetailsOverlay.class);
		assertEquals("Ihr Fahrzeug ist gebucht.", ShadowToast.getTextOfLatestToast());
		ArrayList<VehicleBookingData> bookings = activeBookings(new MobisysVehicleSharingManager());
		assertEquals(1, bookings.size());
		assertEquals("b101-1", bookings.get(0).getVehicleID());
	}

	@Test
	public void anUnknownSessionSignsInAgainWithTheStoredLoginAndGoesOn() throws Exception {
		// The stored login keeps user and password on two lines. The stored session token is one
		// the service does not accept.
		ProfileManager.getInstance().setAppPreference("PREF_VEHICLE_SHARING_LOGIN", "emil\nsecret");
		ProfileManager.getInstance().setAppPreference("mobility_sessiontoken", "expired");
		openPlaceDetails(station("share:101", "Radstation Hauptbahnhof"));
		activity.getTopOverlay().findViewById(R.id.booking_button).performClick();
		awaitTop(VehicleBookingOverlay.class);
		// No login overlay comes up: booking reaches the confirmation directly, and the stored
		// token has been replaced.
		awaitView(R.id.vehicle_sharing_action_button).performClick();
		awaitTop(VehicleBookingConfirmationOverlay.class);
		assertTrue(text(activity.getTopOverlay()).contains("Stadtrad"));
		assertFalse("expired".equals(ProfileManager.getInstance().getAppPreference("mobility_sessiontoken")));
	}

	@Test
	public void aFailedBookingShowsTheProvidersError() throws Exception {
		// the station's only vehicle is taken now
		book(signedIn("ben"), new VehicleBookingData(station("share:103", "Radstation Marienplatz")));

		// The helper booked this station's vehicle above, so the same booking through the screens
		// fails in the booking overlay.
		openPlaceDetails(station("share:103", "Radstation Marienplatz"));
		activity.getTopOverlay().findViewById(R.id.booking_button).performClick();
		awaitTop(VehicleBookingOverlay.class);
		awaitView(R.id.vehicle_sharing_action_button).performClick();
		final TextView error = (TextView) activity.getTopOverlay().findViewById(R.id.vehicle_sharing_error);
		// The error view becomes visible once the error has arrived. Its text is the localized
		// unknown-error text, a colon and the service's message.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return error.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(I18n.get("Error_VehicleSharing_Unknown") + ": No vehicle is free at Radstation Marienplatz for this time",
				error.getText().toString());
	}

	@Test
	public void aTripsSharingLegIsBookedForItsTime() throws Exception {
		// Builds one leg starting at a station a day from now and lasting an hour, with the line
		// number and trip tag that the details screen is expected to offer booking for. The
		// TRIP_SELECTED command opens the trip details, where the book button is awaited.
		MobisysVehicleSharingManager manager = signedIn("carla");
		long departure = System.currentTimeMillis() + 24 * HOUR;
		PartialTrip leg = new PartialTrip();
		Line line = new Line();
		line.setNumber("MOBISYS_V2-Mobility-Schweiz");
		leg.setLine(line);
		leg.setOrigin(station("share:102", "Radstation Schlossplatz"));
		leg.getOrigin().setPlannedTime(departure);
		leg.getDestination().setPlannedTime(departure + HOUR);
		Trip trip = new Trip();
		trip.setTag("CycleOnPT");
		trip.addPartialTrip(leg);
		Command selected = new Command("TRIP_SELECTED");
		selected.setParameter("TRIP", trip);
		activity.onCommandTriggered(null, selected);
		final View book = activity.getTopOverlay().findViewById(R.id.vehicle_sharing_book_button);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return book.isShown();
			}
		});

		book.performClick();
		awaitTop(VehicleBookingOverlay.class);
		awaitView(R.id.vehicle_sharing_action_button).performClick();
		awaitTop(VehicleBookingConfirmationOverlay.class);
		activity.getTopOverlay().findViewById(R.id.vehicle_sharing_action_button).performClick();
		// After confirming, the trip details return and show the booked message. The booking must
		// hold exactly the leg's planned start and end.
		awaitTop(TripDetailsOverlay.class);
		final View booked = activity.getTopOverlay().findViewById(R.id.vehicle_sharing_booked_message);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return booked.isShown();
			}
		});
		ArrayList<VehicleBookingData> bookings = activeBookings(manager);
		assertEquals(departure, bookings.get(0).getTimeFrom());
		assertEquals(departure + HOUR, bookings.get(0).getTimeTo());
	}

	@Test
	public void aVehicleBookedForATimeCannotBeBookedAgainForIt() throws Exception {
		MobisysVehicleSharingManager manager = signedIn("dora");
		long start = System.currentTimeMillis() + 72 * HOUR;
		// The first booking takes the vehicle at share:102 from start to start + 2 h, 72 hours
		// from now.
		VehicleBookingData first = booking(start, start + 2 * HOUR);
		book(manager, first);

		// the same vehicle, offered before the first booking took it
		VehicleBookingData overlapping = booking(start + HOUR, start + 3 * HOUR);
		overlapping.setVehicle(first.getVehicleID(), first.getVehicleName());
		// Booking that vehicle for start + 1 h to start + 3 h overlaps by an hour and fails with
		// 409, code 3.
		manager.bookVehicle(overlapping);
		assertEquals("Error 409/3: Stadtrad 3 is already booked for this time", run(manager, "bookVehicle"));
		// the station's only vehicle isn't offered for an overlapping time either
		manager.prepareVehicleBooking(booking(start - HOUR, start + 1));
		assertEquals("Error 409/2: No vehicle is free at Radstation Schlossplatz for this time",
				run(manager, "prepareVehicleBooking"));
		// from the end of the booking on it is free again
		VehicleBookingData after = booking(start + 2 * HOUR, start + 3 * HOUR);
		// A time beginning exactly at the booking's end counts as free, because the end is not
		// part of the booked time. prepareVehicleBooking offers the same vehicle again.
		manager.prepareVehicleBooking(after);
		run(manager, "prepareVehicleBooking");
		assertEquals(first.getVehicleID(), after.getVehicleID());
	}

	/**
	 * Signs a new manager in and asserts that login ends without error.
	 */
	private static MobisysVehicleSharingManager signedIn(String user) throws Exception {
		MobisysVehicleSharingManager manager = new MobisysVehicleSharingManager();
		manager.login(user, "secret");
		assertEquals(null, run(manager, "login"));
		return manager;
	}

	/** Prepares the booking and books the vehicle offered. */
	private static void book(MobisysVehicleSharingManager manager, VehicleBookingData bookingData) throws Exception {
		// prepareVehicleBooking writes the vehicle it offers into bookingData, which bookVehicle
		// then books.
		manager.prepareVehicleBooking(bookingData);
		assertEquals(null, run(manager, "prepareVehicleBooking"));
		manager.bookVehicle(bookingData);
		assertEquals(null, run(manager, "bookVehicle"));
	}

	private static VehicleBookingData booking(long from, long to) {
		// Every booking built here is at station share:102.
		VehicleBookingData data = new VehicleBookingData(station("share:102", "Radstation Schlossplatz"));
		data.setTimeFrom(from);
		data.setTimeTo(to);
		return data;
	}

	/**
	 * Builds a place with the given ID and name and the type used throughout this test; no
	 * coordinates are set.
	 */
	private static Odv station(String id, String name) {
		Odv odv = new Odv();
		odv.setID(id);
		odv.setName(name);
		odv.setType("mobisys");
		return odv;
	}

	private void openPlaceDetails(Odv place) {
		// Opens the place's details by calling the activity's tooltip callback, as a clicked
		// tooltip would.
		activity.onTooltipClicked(place);
	}

	/** Runs the manager's process to its end: null when it finished, else "Error status/code: text". */
	private static String run(MobisysVehicleSharingManager manager, final String process) throws Exception {
		// The one-element arrays let the anonymous listener hand results back to this method after
		// the wait.
		final String[] result = new String[1];
		final boolean[] done = new boolean[1];
		// The caller started the process before this, so only reports arriving after the listener
		// is set are seen. onProcessStarted is ignored.
		manager.setListener(new IVehicleSharingManager.VehicleSharingProcessListener() {
			public void onProcessStarted(String type) {
			}

			public void onProcessFinished(String type) {
				// done turns true only when the finished process is the one awaited.
				done[0] = type.equals(process);
			}

			public void onProcessError(String type, int httpCode, int code, String message) {
				// An error is recorded as "Error httpCode/code: message", which the tests compare
				// word for word.
				result[0] = "Error " + httpCode + "/" + code + ": " + message;
				done[0] = type.equals(process);
			}
		});
		await(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
		return result[0];
	}

	private static ArrayList<VehicleBookingData> activeBookings(MobisysVehicleSharingManager manager) throws Exception {
		ArrayList<VehicleBookingData> bookings = new ArrayList<VehicleBookingData>();
		// Fills the list through getActiveBookings, then checks that the listing ended without
		// error.
		manager.getActiveBookings(bookings);
		assertEquals(null, run(manager, "getActiveBookings"));
		return bookings;
	}

	private void awaitTop(final Class<? extends OverlayView> type) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the topmost overlay is of the given type.
				return type.isInstance(activity.getTopOverlay());
			}
		});
	}

	private View awaitView(final int id) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the top overlay holds the view, then reads the top overlay again to
				// return it.
				return activity.getTopOverlay().findViewById(id) != null;
			}
		});
		return activity.getTopOverlay().findViewById(id);
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls up to 200 times, 25 ms apart, about five seconds, idling the main looper after
		// each sleep so posted work can run. The final assertion fails the test if the condition
		// never held.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.call());
	}

	private static VehicleSharingLayer sharingLayer(MdvMap map) {
		// Returns the first VehicleSharingLayer on the map, or null when there is none.
		for (ILayer layer : map.getLayers()) {
			if (layer instanceof VehicleSharingLayer) {
				return (VehicleSharingLayer) layer;
			}
		}
		return null;
	}

	private static ArrayList<String> names(VehicleSharingLayer layer) {
		ArrayList<String> names = new ArrayList<String>();
		// Reads the layer's current points afresh on every call, so a polling wait sees points
		// added since.
		for (Odv point : layer.getPoints()) {
			names.add(point.getName());
		}
		return names;
	}

	private static String text(View view) {
		// A TextView yields its text and a line break. A group yields the text of its visible
		// children, depth first, so hidden rows never match a contains check. Any other view
		// yields nothing.
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString() + "\n";
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
					text.append(text(group.getChildAt(i)));
				}
			}
		}
		return text.toString();
	}
}
