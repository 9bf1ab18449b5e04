/*
 * Robolectric tests of the ticket list overlay and its hand-off to the ticketing library. Each
 * test configures one ticketing backend, builds a tram-then-bike trip, opens the list through the
 * trip details or a SHOW_TICKETLIST command, and clicks ticket rows or the purchase header. In the
 * list tests the library activity is not run: its ExternalConnector is read from the started
 * intent and sent back as the result. The TicketingManager singleton is torn down after each test,
 * and ticket views are found with the Views helper.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.NVBWCyclePlanner.NVBWCyclePlanner;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingManagerTest;
import com.ixvatro.efa.ui.views.ticket.TicketView;
import com.ixvatro.efa.ui.views.ticket.TicketingCustomizer;
import com.ixvatro.efa.ui.views.trip.TripEventView;
import com.ixvatro.testing.MainScreen;
import com.ixvatro.testing.Trips;
import com.ixvatro.testing.Views;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.HtdHost;
import de.norlalin.htd.android.lib.HtdScreens;
import de.norlalin.htd.android.lib.TicketingTestSupport;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;

/**
 * Tickets for a trip: the ticket summary of the trip details opens the ticket list, whose ticket
 * the planner hands to the ticketing library; the library's answer finishes the purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketListOverlayTest {

	/**
	 * The test application, whose shadow records the activity the purchase header starts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// Tears down the shared TicketingManager so listeners and backends from one test do not
		// reach the next.
		TicketingManager.getInstance().teardown();
	}

	@Test
	public void theTripSummaryLeadsToTheTicketListWhoseTicketIsBoughtInTheTicketingLibrary() throws Exception {
		NVBWCyclePlanner planner = MainScreen.start().get();
		Trip trip = configureAndBuildTrip();
		// the elevation profile of a trip is another job (it needs the trip's journey-planner configuration)
		AppConfig.getInstance().ElevationProfile_Enabled = false;
		Command selected = new Command("TRIP_SELECTED");
		selected.setParameter("TRIP", trip);
		planner.onCommandTriggered(null, selected);
		// The trip details fill the ticket summary in the background. The loop sleeps and idles up
		// to 50 times, about five seconds, until a TicketView appears, and get(0) fails if none
		// ever does.
		List<View> summary = Views.find(planner.getTopOverlay(), TicketView.class);
		for (int i = 0; i < 50 && summary.isEmpty(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			summary = Views.find(planner.getTopOverlay(), TicketView.class);
		}
		// Clicking the summary opens the ticket list with one row per ticket of the trip.
		summary.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TicketListOverlay list = (TicketListOverlay) planner.getTopOverlay();
		List<View> rows = Views.find(list, TicketView.class);
		assertEquals(2, rows.size());

		TicketingManagerTest.RecordingListener listener = new TicketingManagerTest.RecordingListener();
		TicketingManager.getInstance().addTicketingListener(listener);
		// The second row is the day ticket. Clicking it starts the library activity for a result,
		// with an ExternalConnector carrying the trip's start and end stops.
		rows.get(1).performClick();
		ShadowActivity.IntentForResult started = shadowOf(planner).getNextStartedActivityForResult();
		assertEquals("de.norlalin.htd.android.lib.HTDActivity", started.intent.getComponent().getClassName());
		ExternalConnector excon = (ExternalConnector) started.intent.getSerializableExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME);
		assertEquals("Hauptbahnhof", excon.getStart());
		assertEquals("Schlossplatz", excon.getEnd());

		// The test plays the library's reply by returning the connector marked RESULT_OK in the
		// result intent. The listener then holds the day ticket as finished, with finishedWith
		// null.
		excon.setResult(ExternalConnector.RESULT_OK);
		shadowOf(planner).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().putExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME, excon));
		assertEquals("Day ticket", listener.finished.getName());
		assertNull(listener.finishedWith);
		TicketingManager.getInstance().removeTicketingListener(listener);

		// the tickets of the tram ride, from the details of its event
		planner.onBackPressed();
		// Back returns to the trip details. The first event view is the tram ride, and its ticket
		// button lists the two tickets copied into that leg.
		Views.find(planner.getTopOverlay(), TripEventView.class).get(0).performClick();
		planner.getTopOverlay().findViewById(com.ixvatro.MDVCyclePlanner.R.id.ticket_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, Views.find((TicketListOverlay) planner.getTopOverlay(), TicketView.class).size());
		planner.getTopOverlay().onGoingInBackground();
	}

	@Test
	public void theTicketListShowsTheTicketsTheTicketingOffersForTheTrip() throws Exception {
		NVBWCyclePlanner planner = MainScreen.start().get();
		Command show = new Command("SHOW_TICKETLIST");
		show.setParameter("TRIP", configureAndBuildTrip());
		// a ticketing flavour that offers no day tickets
		AppConfig.getInstance().Ticketing_Customizer = new TicketingCustomizer() {
			@Override
			public boolean shouldTicketBeShown(List<Ticket> allTickets, Ticket ticket) {
				// Hides every ticket whose key is DAY, so only the single ticket row is left.
				return !"DAY".equals(ticket.getKey());
			}
		};
		planner.onCommandTriggered(null, show);
		shadowOf(Looper.getMainLooper()).idle();
		TicketListOverlay list = (TicketListOverlay) planner.getTopOverlay();
		List<View> rows = Views.find(list, TicketView.class);
		assertEquals(1, rows.size());
		assertEquals("Single ticket", ((TicketView) rows.get(0)).getTicket().getName());
		list.onGoingInBackground();
	}

	@Test
	public void theOneClickHeaderOfTheTicketListBuysTheTripsSingleTicketInTheLibrary() throws Exception {
		NVBWCyclePlanner planner = MainScreen.start().get();
		Command show = new Command("SHOW_TICKETLIST");
		show.setParameter("TRIP", configureAndBuildTrip());
		planner.onCommandTriggered(null, show);
		shadowOf(Looper.getMainLooper()).idle();
		TicketListOverlay list = (TicketListOverlay) planner.getTopOverlay();

		// The header's purchase button starts the library activity from the application, not for a
		// result. It passes the ticket-purchase start function and the trip's end stop.
		list.findViewById(com.ixvatro.common.R.id.purchase_button).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("de.norlalin.htd.android.lib.HTDActivity", started.getComponent().getClassName());
		ExternalConnector excon = (ExternalConnector) started.getSerializableExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME);
		assertEquals(ExternalConnector.FUNKTION_TICKETKAUF, excon.getStartFunction());
		assertEquals("Schlossplatz", excon.getEnd());
		list.onGoingInBackground();
		// on a fresh install with no traffic network chosen the library asks for the region first,
		// then opens its ticket choice with that region's products
		HtdHost.newProcess();
		HTDActivity host = HtdHost.start(started);
		HtdScreens.confirm("Bitte wählen Sie zuerst eine Region aus.");
		HtdHost.searchAndPick(host, "Nordtal", 44, "#1565C0");
		HtdHost.settle();
		Fragment products = HtdHost.screen(host);
		assertTrue(products instanceof ProductSelectionFragment);
		assertTrue(TicketingTestSupport.texts(products.getView()).contains("Einzelfahrt"));
	}

	@Test
	public void theTripSummaryShowsEachTicketNamedAsASingleTicket() throws Exception {
		NVBWCyclePlanner planner = MainScreen.start().get();
		Trip trip = configureAndBuildTrip();
		// Both ticket names of this trip, Single ticket and Day ticket, contain the identifier.
		// The customizer fills the panel, returns true and shows a TicketView for each.
		AppConfig.getInstance().Ticket_SingleTicketIdentifier = "ticket";
		LinearLayout panel = new LinearLayout(planner);
		assertTrue(AppConfig.getInstance().Ticketing_Customizer.fillTicketSummaryViewForTrip(planner, trip, panel, null, null));
		assertEquals(2, Views.find(panel, TicketView.class).size());
	}

	/**
	 * The ticketing configuration a ticketing flavour sets, and a trip by tram with two tickets,
	 * then by bike from the tram's last stop to the Neues Schloss.
	 */
	private static Trip configureAndBuildTrip() {
		// Sets one ticketing backend before the trip is built. The tram trip's tickets are copied
		// into its first leg so that leg's details list them, and a second leg is appended that
		// starts at the tram's destination and ends at a named place.
		AppConfig.getInstance().Ticketing_Backends = new String[] {"HandyTicketDELib"};
		Trip trip = Trips.tramTrip();
		trip.getPartialTrip(0).getTickets().addAll(trip.getTickets());
		PartialTrip bike = new PartialTrip();
		bike.setMot(107);
		bike.setOrigin(trip.getDestination());
		bike.setDestination(new Odv());
		bike.getDestination().setName("Neues Schloss");
		trip.addPartialTrip(bike);
		return trip;
	}
}
