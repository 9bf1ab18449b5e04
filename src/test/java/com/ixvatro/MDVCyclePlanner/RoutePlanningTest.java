/*
 * Robolectric tests that drive the main screen of NVBWCyclePlanner through real clicks and then
 * check the overlays, texts and request parameters that result. Places and times go into the
 * process-wide GlobalDataManager, and ProfileManager keeps preferences across tests. Because of
 * that shared state, search() ticks both trip categories again and close() removes the journey
 * keys. Server replies arrive off the main thread, so every check after a request goes through
 * waitFor, which polls while idling the main looper. openTrip builds on search: it waits for a
 * category's list, taps its first row and waits for the trip details to fill.
 */
package com.ixvatro.MDVCyclePlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.map.TripLayer;
import com.ixvatro.MDVCyclePlanner.ui.ElevationProfileOverlay;
import com.ixvatro.MDVCyclePlanner.ui.ITTripView;
import com.ixvatro.MDVCyclePlanner.ui.OdvDetailsOverlay;
import com.ixvatro.MDVCyclePlanner.ui.RoutingSettingsOverlay;
import com.ixvatro.MDVCyclePlanner.ui.TicketListOverlay;
import com.ixvatro.MDVCyclePlanner.ui.TripDetailsOverlay;
import com.ixvatro.MDVCyclePlanner.ui.TripEventDetailsOverlay;
import com.ixvatro.MDVCyclePlanner.ui.TripListContainerView;
import com.ixvatro.MDVCyclePlanner.ui.TripOverviewView;
import com.ixvatro.MDVCyclePlanner.util.TripCategoryMetaData;
import com.ixvatro.NVBWCyclePlanner.NVBWCyclePlanner;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MdvMap;
import com.ixvatro.common.map.layer.ILayer;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.OdvSuggestHelper;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.ticket.TicketView;
import com.ixvatro.efa.ui.views.trip.TripEventView;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;
import com.ixvatro.testing.MainScreen;
import com.ixvatro.testing.ShadowSaxXml;
import com.ixvatro.testing.Views;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import de.norlalin.htd.android.lib.TicketingTestSupport;

/** Planning a route from the main screen, answered by the replacement journey planner. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class RoutePlanningTest {
	/**
	 * Kept as a field so tests can pause and resume the screen, and so close() can tear it down.
	 */
	private ActivityController<NVBWCyclePlanner> controller;
	private NVBWCyclePlanner screen;

	@Before
	public void start() throws Exception {
		controller = MainScreen.start();
		screen = controller.get();
	}

	@After
	public void close() {
		// the journey's places and time would live on in the process-wide store
		for (String key : new String[] { "Origin", "Destination", "Via", "DateTime", "DepartureOrArrivalTime" })
			GlobalDataManager.getInstance().removeGlobalValue(key);
		// The activity is destroyed only after the global keys are removed, so the next test's
		// start() finds none of these values.
		controller.pause().stop().destroy();
	}

	/**
	 * Polls up to 400 times, 25 ms apart, which is about 10 s, and idles the main looper on each
	 * pass so posted callbacks run. The condition is checked once more after the loop, so a
	 * success on the very last pass still counts; otherwise the test fails with "timed out".
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400 && !condition.call(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("timed out", condition.call());
	}

	/**
	 * Builds a place the same way for every test. "MRCV" is also the source system that the
	 * location test passes to CoordinateTransformer.
	 */
	static Odv place(String id, String type, String place, String name) {
		Odv odv = new Odv("MRCV");
		odv.setStatelessID(id);
		odv.setType(type);
		odv.setPlaceName(place);
		odv.setName(name);
		return odv;
	}

	@SuppressWarnings("unchecked")
	static TripCategoryMetaData category(String tag) {
		// Searches the shared TripCategories list by tag and returns null when no category has
		// that tag. list(tag) would then throw a NullPointerException instead of failing cleanly.
		for (TripCategoryMetaData tc : (ArrayList<TripCategoryMetaData>) GlobalDataManager.getInstance().getGlobalValue("TripCategories"))
			if (tc.getTag().equals(tag))
				return tc;
		return null;
	}

	static TripListContainerView list(String tag) {
		return category(tag).getTripContainer();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Uses a fixed origin at Stuttgart, Schlossplatz, so that only the destination varies between
	 * tests.
	 */
	private void search(String destinationId, String type, String place, String name) throws Exception {
		search(place("street:2003", "address", "Stuttgart", "Schlossplatz"), destinationId, type, place, name);
	}

	private void search(Odv origin, String destinationId, String type, String place, String name) throws Exception {
		GlobalDataManager.getInstance().saveGlobalValue("Origin", origin);
		GlobalDataManager.getInstance().saveGlobalValue("Destination", place(destinationId, type, place, name));
		// by day, when the lines run (a run at night would find none), unless the test set the time
		if (!GlobalDataManager.getInstance().hasGlobalValue("DateTime")) {
			Calendar day = Calendar.getInstance();
			// Only the hour is set, so the day, minutes and seconds stay those of the moment the
			// test runs.
			day.set(Calendar.HOUR_OF_DAY, 10);
			GlobalDataManager.getInstance().saveGlobalValue("DateTime", day.getTimeInMillis());
		}
		// both categories, whatever an earlier test left in the process-wide profile
		category("CycleOnly").getCheckBox().setChecked(true);
		category("CycleOnPT").getCheckBox().setChecked(true);
		screen.findViewById(R.id.search_button).performClick();
		// the lists are emptied on the UI thread before the replies come in
		ShadowLooper.idleMainLooper();
		// After the click and one idle pass, the trip overview must be the top overlay; the trip
		// lists fill in later.
		assertTrue(screen.getTopOverlay() instanceof TripOverviewView);
	}

	/** The route to the Fernsehturm (up the hill) by bike, opened in the trip details. */
	private Trip openBikeTrip() throws Exception {
		search("poi:1004", "poi", "Stuttgart", "Fernsehturm");
		return openTrip("CycleOnly", 1);
	}

	/** The first trip of the category's list, once it holds that many, opened in the trip details. */
	private Trip openTrip(String tag, int count) throws Exception {
		// Waits for exactly that many trips, so a category that returns more or fewer trips fails
		// by timing out.
		waitFor(() -> list(tag).getTripCount() == count);
		// One more idle pass so the list builds the row views for the trips it just received.
		ShadowLooper.idleMainLooper();
		final ViewGroup rows = (ViewGroup) list(tag).findViewById(R.id.container);
		waitFor(() -> rows.getChildCount() > 0);
		rows.getChildAt(0).performClick();
		assertTrue(screen.getTopOverlay() instanceof TripDetailsOverlay);
		// The trip is returned only after the details container holds more than three children, so
		// callers can look up its events at once.
		waitFor(() -> ((ViewGroup) screen.findViewById(R.id.trip_details_container)).getChildCount() > 3);
		// Trip 0 is the trip whose row was tapped, because getChildAt(0) is the first row of the
		// same list.
		return list(tag).getTrip(0);
	}

	@Test
	public void routingPanelTakesMyLocationAPlaceFromTheMapSwapsTogglesAndResets() throws Exception {
		// Converts a fixed MRCV coordinate to WGS84 decimal degrees; X becomes the longitude and Y
		// the latitude of the fake fix.
		Coordinate wgs = new CoordinateTransformer("MRCV", "WGS84[DD.ddddd]").transformCoordinate(new Coordinate(1024480, 5760220));
		Location fix = new Location("gps");
		fix.setLongitude(wgs.getX());
		fix.setLatitude(wgs.getY());
		fix.setTime(System.currentTimeMillis());
		// The fix is handed straight to the app's fine-location listener, so no system location
		// provider is needed.
		GlobalDataManager.getInstance().getFineListener().onLocationChanged(fix);
		screen.findViewById(R.id.my_location_button).performClick();
		waitFor(() -> text(R.id.routing_origin).length() > 0);
		assertEquals("Stuttgart, Neckarstraße", text(R.id.routing_origin));

		// Tapping a map tooltip opens the place's details; choosing it as destination closes every
		// overlay.
		screen.onTooltipClicked(place("poi:1002", "poi", "Stuttgart", "Wilhelma"));
		assertTrue(screen.getTopOverlay() instanceof OdvDetailsOverlay);
		screen.findViewById(R.id.odv_as_destination_button).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(screen.getTopOverlay());
		assertEquals("Stuttgart, Wilhelma", text(R.id.routing_destination));

		// Swap exchanges both the panel texts and the global values: Destination now holds the
		// former origin.
		screen.findViewById(R.id.swap_button).performClick();
		assertEquals("Stuttgart, Wilhelma", text(R.id.routing_origin));
		assertEquals("Stuttgart, Neckarstraße", ((Odv) GlobalDataManager.getInstance().getGlobalValue("Destination")).getFullName());

		((ViewGroup) screen.findViewById(R.id.category_toggle_container)).getChildAt(1).performClick();
		assertFalse(category("CycleOnPT").getCheckBox().isChecked());
		assertEquals("false", ProfileManager.getInstance().getAppPreference("Categories.CycleOnPT"));
		((ViewGroup) screen.findViewById(R.id.category_toggle_container)).getChildAt(0).performClick();
		assertFalse(category("CycleOnly").getCheckBox().isChecked());

		// Reset empties both places, ticks CycleOnly again and leaves CycleOnPT unticked.
		screen.findViewById(R.id.reset_button).performClick();
		assertEquals("", text(R.id.routing_origin));
		assertNull(GlobalDataManager.getInstance().getGlobalValue("Destination"));
		assertTrue(category("CycleOnly").getCheckBox().isChecked());
		assertFalse(category("CycleOnPT").getCheckBox().isChecked());
	}

	@Test
	public void placeSearchSuggestsFromTheStopFinderAndTheChoiceShowsInThePanel() throws Exception {
		// Touching the origin field starts the place-input activity with type "origin".
		// Robolectric does not launch it, so the test builds it from the captured intent.
		screen.findViewById(R.id.routing_origin).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals("origin", next.getStringExtra("type"));
		OdvInputActivity input = Robolectric.buildActivity(OdvInputActivity.class, next).setup().get();
		final ListView list = (ListView) input.findViewById(R.id.odv_list);

		((EditText) input.findViewById(R.id.odv_box)).setText("Esslingen");
		// Moves the main looper's clock forward 700 ms so that tasks posted with a delay after
		// typing are run.
		ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
		waitFor(() -> list.getAdapter().getCount() == 3);
		// Three suggestions are expected, and the loop finds the position of Altes Rathaus instead
		// of relying on their order.
		int rathaus = 0;
		while (!((Odv) list.getAdapter().getItem(rathaus)).getName().equals("Altes Rathaus"))
			rathaus++;
		list.getAdapter().getView(rathaus, null, list).performClick();
		assertTrue(input.isFinishing());
		// Pausing and resuming the main screen runs its resume path, which is where the panel
		// shows the place just chosen.
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		assertEquals("Esslingen, Altes Rathaus", text(R.id.routing_origin));

		// an empty input shows the last places and asks the server nothing
		input = Robolectric.buildActivity(OdvInputActivity.class, next).setup().get();
		input.findViewById(R.id.clear_odv_input).performClick();
		ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
		ListView history = (ListView) input.findViewById(R.id.odv_list);
		assertEquals(I18n.get("OdvSuggest.History"), ((TextView) input.findViewById(R.id.odv_list_label)).getText().toString());
		assertEquals("Altes Rathaus", ((Odv) history.getAdapter().getItem(0)).getName());
		assertEquals(1, history.getAdapter().getCount());
	}

	@Test
	public void theStopFinderAnswersNothingForAnUnknownTextAndIsNotAskedForAnEmptyOne() throws Exception {
		final ArrayList<String> heard = new ArrayList<String>();
		OdvSuggestHelper helper = new OdvSuggestHelper(new OdvSuggestHelper.OdvSuggestListener() {
			public void onOdvSuggestNewMatch(String searchString, Odv odv) {
				heard.add(odv.getFullName());
			}

			public void onOdvSuggestFinished() {
				heard.add("finished");
			}

			public void onOdvSuggestError(String searchString, String errorMessage) {
				heard.add("error");
			}
		});
		// Whitespace-only input must reach no listener method at all. Nothing is expected back, so
		// the test waits a fixed 300 ms instead of polling.
		helper.requestMatches("  ");
		Thread.sleep(300);
		assertTrue(heard.isEmpty());
		// Unknown text ends with onOdvSuggestFinished only, with no match and no error.
		helper.requestMatches("Atlantis");
		waitFor(() -> heard.contains("finished"));
		assertEquals("[finished]", heard.toString());
		heard.clear();
		// the text goes out in ISO-8859-1, as the EfaConfig says
		helper.requestMatches("königstraße");
		waitFor(() -> heard.contains("finished"));
		assertEquals("[Stuttgart, Königstraße, finished]", heard.toString());
	}

	@Test
	public void aStopFinderReplyThatBreaksOffIsReportedAsAnError() throws Exception {
		final ArrayList<String> heard = new ArrayList<String>();
		StopFinderRequest request = new StopFinderRequest("Esslingen", new IHttpListener() {
			public void onResponseReceived(HttpRequest request) {
				heard.add("finished");
			}

			public void onAborted(HttpRequest request) {
				heard.add("error");
			}

			public void onContentUpdate(HttpRequest request) {
			}
		});
		// Hands the request a reply built in memory, with no network involved. The XML breaks off
		// inside an element, so the listener gets onAborted ("error") and not onResponseReceived.
		request.onResponseReceived(new HttpGetRequest() {
			@Override
			public InputStream getInputStream() {
				return new ByteArrayInputStream("<efa><sf><p><n>Altes Rathaus</n>".getBytes(StandardCharsets.ISO_8859_1));
			}
		});
		assertEquals("[error]", heard.toString());
	}

	@Test
	public void advancedSettingsAreStoredAndSentWithTheNextTripRequest() throws Exception {
		screen.findViewById(R.id.routing_settings_button).performClick();
		assertTrue(screen.getTopOverlay() instanceof RoutingSettingsOverlay);
		((Spinner) screen.findViewById(R.id.cycle_speed_spinner)).setSelection(0);
		((Spinner) screen.findViewById(R.id.route_type_spinner)).setSelection(1);
		((CheckBox) screen.findViewById(R.id.avoid_hills)).performClick();
		// Idles so the spinner and checkbox changes are handled before the help and submit buttons
		// are pressed.
		ShadowLooper.idleMainLooper();
		screen.findViewById(R.id.difficulty_help_button).performClick();
		assertEquals(InfoPage.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.findViewById(R.id.submit_button).performClick();
		assertNull(screen.getTopOverlay());
		// Speed index 0 is stored as the preference string "0" once the settings are submitted.
		assertEquals("0", ProfileManager.getInstance().getAppPreference("CycleSpeedIndex"));
		// the button names the changes in words
		String changed = text(R.id.routing_settings_button);
		// Both orders of the two changes are accepted.
		assertTrue(changed, changed.endsWith(": Tempo langsam, schnelle Route") || changed.endsWith(": schnelle Route, Tempo langsam"));

		search("poi:1005", "poi", "Esslingen", "Altes Rathaus");
		String sent = category("CycleOnly").getTripHelper().getLastTripParameters();
		// The stored settings must show up in the next trip request: speed index 0 as the
		// slow-speed macro, route type 1 as the fast-route macro and the ticked box as elevFac=0,
		// with the normal-speed and comfortable macros absent.
		assertTrue(sent, sent.contains("NVBWCyclePlannerCycleSpeedSlowMacro=1"));
		assertTrue(sent, sent.contains("cycleOptFastMacro=true"));
		assertTrue(sent, sent.contains("elevFac=0"));
		assertFalse(sent, sent.contains("NVBWCyclePlannerCycleSpeedNormalMacro"));
		assertFalse(sent, sent.contains("cycleOptComfortableMacro"));
	}

	@Test
	public void theDateTimeDialogsArrivalTimeAndTheViaGoWithEachCategorysRequest() throws Exception {
		screen.findViewById(R.id.date_time_picker).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Confirming the date opens the time dialog, which is why the latest dialog is fetched
		// again afterwards.
		date.updateDate(2025, Calendar.MARCH, 1);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 30);
		// The neutral button sets the time as an arrival, so the picker label starts with the
		// localized "Arrival" and shows 09:30.
		time.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(text(R.id.date_time_picker), text(R.id.date_time_picker).startsWith(I18n.get("Arrival")));
		assertTrue(text(R.id.date_time_picker), text(R.id.date_time_picker).contains("09:30"));

		// the via from the panel's place search
		screen.findViewById(R.id.via_label).performClick();
		OdvInputActivity input = Robolectric.buildActivity(OdvInputActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		((EditText) input.findViewById(R.id.odv_box)).setText("Wilhelma");
		ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
		final ListView found = (ListView) input.findViewById(R.id.odv_list);
		waitFor(() -> found.getAdapter().getCount() == 1);
		found.getAdapter().getView(0, null, found).performClick();
		// The via is picked in the same input screen and shows up in the panel only after the main
		// screen resumes.
		controller.pause().resume();
		assertEquals("Via: Stuttgart, Wilhelma", text(R.id.via_label));
		search("poi:1005", "poi", "Esslingen", "Altes Rathaus");
		String bike = category("CycleOnly").getTripHelper().getLastTripParameters();
		String withLines = category("CycleOnPT").getTripHelper().getLastTripParameters();
		for (String sent : new String[] { bike, withLines }) {
			// Both categories send the same date, time and arrival flag, and session and request
			// ids of 0.
			assertTrue(sent, sent.contains("itdDate=20250301&itdTime=0930&itdTripDateTimeDepArr=arr"));
			assertTrue(sent, sent.contains("sessionID=0&requestID=0"));
		}
		assertTrue(bike, bike.contains("onlyCycleMacro=true&mot_origin=107"));
		// The via id is URL-encoded, so "poi:1002" becomes "poi%3A1002". Each category sends its
		// own mode value for origin and via: 107 for the bike trip and 102 for the trip with
		// lines.
		assertTrue(bike, bike.contains("name_via=poi%3A1002&type_via=any&viaMOT=107"));
		assertTrue(withLines, withLines.contains("cycleOnPTMacro=true&mot_origin=102"));
		assertTrue(withLines, withLines.contains("viaMOT=102") && withLines.contains("calcOneDirection=1&noAlt=1"));
		waitFor(() -> list("CycleOnly").getTripCount() == 1);
		// Via index [1] means the second partial trip starts at the via, which the next line
		// checks by name.
		assertEquals("[1]", list("CycleOnly").getTrip(0).getViaIndices().toString());
		assertEquals("Wilhelma", list("CycleOnly").getTrip(0).getPartialTrip(1).getOrigin().getName());
		// The chosen time and the trip's planned arrival are compared in whole minutes, so
		// differences in seconds and milliseconds do not count.
		long arrival = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime") / 60000;
		assertEquals(arrival, list("CycleOnly").getTrip(0).getPlannedArrivalStamp() / 60000);
	}

	@Test
	public void searchGivesOneListPerCategoryWithTheDescription() throws Exception {
		search("poi:1005", "poi", "Esslingen", "Altes Rathaus");
		// One bike-only trip and three trips with lines are expected.
		waitFor(() -> list("CycleOnly").getTripCount() == 1 && list("CycleOnPT").getTripCount() == 3);
		Trip bike = list("CycleOnly").getTrip(0);
		assertEquals("CycleOnly", bike.getTag());
		for (PartialTrip pt : bike.getPartialTrips())
			assertEquals(107, pt.getMot());
		// Unlike the bike trip, where every leg has mode 107, the second leg of the first trip
		// with lines has mode 1.
		assertEquals(1, list("CycleOnPT").getTrip(0).getPartialTrip(1).getMot());

		ShadowLooper.idleMainLooper();
		ITTripView row = (ITTripView) ((ViewGroup) list("CycleOnly").findViewById(R.id.container)).getChildAt(0);
		// Metres are turned into kilometres and multiplied by 105, the result is truncated, then
		// divided by 4.184 and truncated again. For example, 5000 m gives 525, then 125 kcal.
		int kcal = (int) ((int) (bike.getTotalLength() / 1000.0 * 105) / 4.184);
		String description = ((TextView) row.findViewById(R.id.trip_description)).getText().toString();
		assertTrue(description, description.contains(kcal + " kcal"));
	}

	@Test
	public void aSearchWithoutDestinationLeavesThePanelAndAsksForBothPlaces() throws Exception {
		// Only the origin is set and Destination is removed, so the search must stop before any
		// request.
		GlobalDataManager.getInstance().saveGlobalValue("Origin", place("stop:5006008", "stop", "Stuttgart", "Charlottenplatz"));
		GlobalDataManager.getInstance().removeGlobalValue("Destination");
		screen.findViewById(R.id.search_button).performClick();
		// No overview overlay opens; a toast asks for both places.
		assertNull(screen.getTopOverlay());
		assertEquals(screen.getString(R.string.search_needs_origin_and_destination), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPlaceTheServerDoesNotKnowShowsItsMessageInTheList() throws Exception {
		// An empty id of type "any" makes the CycleOnly list show a single TextView with the
		// no-trips header.
		search("", "any", "Nirgendwo", "Atlantis");
		ShadowLooper.idleMainLooper();
		waitFor(() -> ((ViewGroup) list("CycleOnly").findViewById(R.id.container)).getChildCount() == 1);
		View message = ((ViewGroup) list("CycleOnly").findViewById(R.id.container)).getChildAt(0);
		assertEquals(I18n.get("Error_NoTrips.Header"), ((TextView) message).getText().toString());
	}

	@Test
	public void aTripWithTheSBahnShowsTheFareOfItsRideInTheDetailsTheTicketListAndTheRidesEvent() throws Exception {
		// three stops with the S1, Hauptbahnhof to Esslingen, by the replacement's fare table; cycling
		// all the way has no fare
		search("5005903", "stop", "Esslingen", "Bahnhof");
		// The first of the three CycleOnPT trips is opened, and its ticket summary shows the S1
		// fare.
		openTrip("CycleOnPT", 3);
		waitFor(() -> list("CycleOnly").getTripCount() == 1);
		assertTrue(list("CycleOnly").getTrip(0).getTickets().isEmpty());
		List<View> summary = Views.find(screen.findViewById(R.id.ticket_group), TicketView.class);
		assertEquals(1, summary.size());
		// Fares are shown with a decimal comma.
		assertTrue(TicketingTestSupport.texts(summary.get(0)), TicketingTestSupport.texts(summary.get(0)).contains("4,40"));

		// "more…" lists the trip's own tickets, adult and child
		summary.get(0).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(screen.getTopOverlay() instanceof TicketListOverlay);
		String list = TicketingTestSupport.texts(screen.getTopOverlay());
		assertEquals(2, Views.find(screen.getTopOverlay(), TicketView.class).size());
		assertTrue(list, list.contains("4,40") && list.contains("2,20"));

		// the S1's event shows its ticket button, which lists its tickets
		screen.onBackPressed();
		ShadowLooper.idleMainLooper();
		for (View event : Views.find(screen.getTopOverlay(), TripEventView.class))
			if (((TripEventView) event).getTripEvent().getMot() == 1) {
				event.performClick();
				break;
			}
		assertTrue(screen.getTopOverlay() instanceof TripEventDetailsOverlay);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ticket_button).getVisibility());
		screen.findViewById(R.id.ticket_button).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(screen.getTopOverlay() instanceof TicketListOverlay);
		assertEquals(2, Views.find(screen.getTopOverlay(), TicketView.class).size());

		// two stops from Bad Cannstatt: a lower fare
		search(place("5006608", "stop", "Stuttgart", "Bad Cannstatt"), "poi:1005", "poi", "Esslingen", "Altes Rathaus");
		waitFor(() -> list("CycleOnPT").getTripCount() == 3);
		// A second search from Bad Cannstatt must give a lower fare than above; the float is
		// compared with a tolerance of 0.001.
		assertEquals(3.6f, list("CycleOnPT").getTrip(0).getTickets().get(0).getFare(), 0.001);
	}

	@Test
	public void tripDetailsShowTheEventsTheWayAndSendFeedbackByMail() throws Exception {
		openBikeTrip();
		// The surface and environment lines must contain the localized asphalt and city labels.
		assertTrue(text(R.id.track_quality_text), text(R.id.track_quality_text).contains(I18n.get("TRACK_SURFACE.ASPHALT")));
		assertTrue(text(R.id.route_environment_text), text(R.id.route_environment_text).contains(I18n.get("BIKE_ROUTE_ENVIRONMENT.CITY")));

		screen.findViewById(R.id.send_feedback_button).performClick();
		// The started activity carries the mail as its EXTRA_INTENT, which must be a SENDTO with a
		// mailto address.
		Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@bike-portal.example", mail.getDataString());
	}

	@Test
	public void aTurnOfTheTripOpensItsDetailsWithTheWaysIconAndTheLegsNote() throws Exception {
		openBikeTrip();
		ViewGroup events = (ViewGroup) screen.findViewById(R.id.trip_details_container);
		TripEventView turn = null;
		// Scans the details container for the first turn instruction and skips any children that
		// are not event views.
		for (int i = 0; i < events.getChildCount() && turn == null; i++)
			if (events.getChildAt(i) instanceof TripEventView && ((TripEventView) events.getChildAt(i)).getTripEvent().isTurnInstruction())
				turn = (TripEventView) events.getChildAt(i);
		turn.performClick();
		assertTrue(screen.getTopOverlay() instanceof TripEventDetailsOverlay);
		// The turn's details show one summary view and one icon for its way.
		assertEquals(1, ((ViewGroup) screen.findViewById(R.id.trip_event_summary_view)).getChildCount());
		assertEquals(1, ((ViewGroup) screen.findViewById(R.id.property_icon_container)).getChildCount());
		// the leg's note from the journey planner: the streets without a cycle track
		assertEquals(View.VISIBLE, screen.findViewById(R.id.disruption_group).getVisibility());
		// Reads the HTML that was last loaded into the note's WebView.
		String note = shadowOf((WebView) screen.findViewById(R.id.disruption_view)).getLastLoadDataWithBaseURL().data;
		assertTrue(note, note.contains("<b>Ohne Radweg</b><br>Im Straßenverkehr ohne Radweg: Rotebühlstraße (881 m), Neue Weinsteige ("));
	}

	@Test
	public void aTurnsDetailsShownAgainKeepOneIconOfItsWay() throws Exception {
		openBikeTrip();
		for (View event : Views.find(screen.getTopOverlay(), TripEventView.class))
			if (((TripEventView) event).getTripEvent().isTurnInstruction()) {
				event.performClick();
				break;
			}
		// another screen over the turn's details, then back to them
		SavedTripsTest.menu(screen, R.string.menu_all_trips);
		screen.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertTrue(screen.getTopOverlay() instanceof TripEventDetailsOverlay);
		assertEquals(1, ((ViewGroup) screen.findViewById(R.id.property_icon_container)).getChildCount());
	}

	@Test
	public void theTripOnTheMapIsDrawnAndTheMapShowsAllOfIt() throws Exception {
		Trip trip = openBikeTrip();
		// The elevation profile has to be in the global store before the map is opened.
		waitFor(() -> GlobalDataManager.getInstance().getGlobalValue("SelectedTripElevationProfile") != null);
		screen.findViewById(R.id.map_button).performClick();
		ShadowLooper.idleMainLooper();

		assertTrue(screen.findViewById(R.id.elevation_scroller_container) != null);
		MdvMap map = screen.getMapView();
		// The map must zoom in past its initial level and still keep every route point of every
		// leg within its width and height.
		assertTrue(map.getZoomlevel() > AppConfig.getInstance().Map_InitZoomlevel);
		for (PartialTrip pt : trip.getPartialTrips())
			for (RoutePoint p : pt.getRoute().getPoints()) {
				assertTrue(map.toPixelX(p.x) >= 0 && map.toPixelX(p.x) <= map.getWidth());
				assertTrue(map.toPixelY(p.y) >= 0 && map.toPixelY(p.y) <= map.getHeight());
			}
		TripLayer route = null;
		// The last TripLayer on the map must hold the opened trip.
		for (ILayer layer : screen.getMapView().getLayers())
			if (layer instanceof TripLayer)
				route = (TripLayer) layer;
		assertEquals(trip, route.getTrip());
	}

	@Test
	public void aTripWhoseProfileFailsIsStillShownOnTheMap() throws Exception {
		Trip trip = openBikeTrip();
		waitFor(() -> GlobalDataManager.getInstance().getGlobalValue("SelectedTripElevationProfile") != null);
		// the journey planner no longer knows the trip's session, so the profile asked for again fails
		GlobalDataManager.getInstance().saveGlobalValue("SelectedTripElevationProfile", null);
		trip.setSessionId("expired");
		screen.findViewById(R.id.map_button).performClick();

		// The trip must still be drawn: a TripLayer holding this very trip instance, compared with
		// ==.
		waitFor(() -> {
			for (ILayer layer : screen.getMapView().getLayers())
				if (layer instanceof TripLayer && ((TripLayer) layer).getTrip() == trip)
					return true;
			return false;
		});
		// After the failure, the most recent dialog must no longer be showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theElevationProfileShowsTheRoutesFiguresAndATapShowsThatPoint() throws Exception {
		Trip trip = openBikeTrip();
		waitFor(() -> GlobalDataManager.getInstance().getGlobalValue("SelectedTripElevationProfile") != null);
		ElevationData profile = (ElevationData) GlobalDataManager.getInstance().getGlobalValue("SelectedTripElevationProfile");
		assertTrue(profile.getElevationImage() != null);
		// The profile's length must match the trip's length within 1 m, and the climb must exceed
		// 150 m.
		assertEquals(trip.getTotalLength(), profile.getLength(), 1);
		assertTrue(profile.getTotalUpwardMeters() > 150);
		screen.findViewById(R.id.map_button).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(ElevationProfileOverlay.STATE_ELEVATIONDATA, ElevationProfileOverlay.currentState);
		// The up and down figures are shown as whole metres, truncated, followed by " m".
		assertEquals((int) profile.getTotalUpwardMeters() + " m", text(R.id.totalUpward));
		assertEquals((int) profile.getTotalDownwardMeters() + " m", text(R.id.totalDownward));

		// the companion mode's panel over it is closed first
		screen.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertTrue(screen.getTopOverlay() instanceof ElevationProfileOverlay);
		ViewGroup scroller = (ViewGroup) screen.findViewById(R.id.elevation_scroller_container);
		View image = scroller.getChildAt(0);
		// A tap at the image's horizontal middle stands for half the profile length. The map must
		// then centre, within 1 unit, on the trip point found at that length.
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, image.getWidth() / 2f, 5, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, image.getWidth() / 2f, 5, 0));
		double half = trip.findOdvFromLength(profile.getLength() / 2).x;
		assertEquals(half, screen.getMapView().getCenterX(), 1);
		// the bar over the figures hides the profile
		screen.findViewById(R.id.drag_area).performClick();
		assertNull(screen.getTopOverlay());
	}
}
