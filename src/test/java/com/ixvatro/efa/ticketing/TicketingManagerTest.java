/*
 * Checks two things: how the shopping cart merges and totals tickets, and the path a purchase
 * takes through the singleton TicketingManager. A trip's tickets are loaded and flagged
 * purchasable by their network, put in the cart, and bought. A purchase either reports the ticket
 * back to the listeners or starts the ticketing library's activity with the trip's stops. The
 * manager instance outlives each test, so @Before sets the one backend, @After calls teardown, and
 * listeners are removed in a finally block.
 */
package com.ixvatro.efa.ticketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;

import com.ixvatro.testing.Trips;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.List;

import de.norlalin.htd.android.lib.config.ExternalConnector;

/** The cart, which tickets of a trip can be bought, and the hand-over of a purchase to the ticketing library. */
@RunWith(RobolectricTestRunner.class)
public class TicketingManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void configure() {
		// A new anonymous AppConfig is installed for each test; the fields set after it belong to
		// that object only.
		AppConfig.init(new AppConfig() {
		});
		AppConfig.getInstance().Ticketing_Backends = new String[] {"HandyTicketDELib"};
	}

	@After
	public void tearDown() {
		TicketingManager.getInstance().teardown();
	}

	@Test
	public void cartCountsTheSameTicketOnceWithQuantityAndSumsPricedTickets() {
		ShoppingCart cart = new ShoppingCart();
		cart.add(Trips.ticket("SINGLE_TICKET", "Single", 2.5f, "vrn"));
		// An identical second ticket raises the first item's quantity to 2 instead of adding a
		// fourth item.
		cart.add(Trips.ticket("SINGLE_TICKET", "Single", 2.5f, "vrn"));
		cart.add(Trips.ticket("DAY", "Day ticket", 7f, "vrn"));
		// A negative fare still makes its own cart item but is left out of the sum, so the total
		// is 2 × 2.5 + 7 = 12.
		cart.add(Trips.ticket("INFO", "Tariff info", -1f, "vrn"));

		assertEquals(3, cart.getItems().size());
		assertEquals(2, cart.getItems().get(0).getQuantity());
		assertEquals(12f, cart.getTotal(), 0.001);
	}

	@Test
	public void onlyTicketsOfPurchasableNetworksAreSoldAndThePurchaseStartsTheTicketingLibrary() throws Exception {
		// Only tickets whose traffic network id is in this list come back purchasable: the vrn
		// ticket is, the kvv ticket is not.
		AppConfig.getInstance().Ticketing_PurchasableNetworks = Arrays.asList("vrn");
		Trip trip = new Trip();
		PartialTrip leg = new PartialTrip();
		leg.setOrigin(Trips.stop("Hauptbahnhof"));
		leg.setDestination(Trips.stop("Marktplatz"));
		leg.setMot(5);
		trip.addPartialTrip(leg);
		trip.addTicket(Trips.ticket("SINGLE_TICKET", "Single", 2.5f, "vrn"));
		trip.addTicket(Trips.ticket("OTHER", "Other network", 3f, "kvv"));

		// One-element arrays let the anonymous listener hand values out, since it can only capture
		// effectively final locals.
		final Ticket[] failed = new Ticket[1];
		final List<Ticket>[] loaded = new List[1];
		// Overriding these two methods replaces RecordingListener's recording, so its fields stay
		// unset here and the arrays carry the results instead.
		ITicketingManager.TicketingListener listener = new RecordingListener() {
			@Override
			public void onAvailableTicketsLoaded(List<Ticket> tickets) {
				loaded[0] = tickets;
			}

			@Override
			public void onTicketPurchaseFinished(Ticket ticket, com.ixvatro.efa.ticketing.exceptions.MobileTicketingException e) {
				failed[0] = ticket;
			}
		};
		TicketingManager tm = TicketingManager.getInstance();
		tm.addTicketingListener(listener);
		try {
			// The tests always inject the application before loading tickets.
			tm.inject(app);
			tm.loadAvailableTickets(trip, app);
			assertEquals(2, loaded[0].size());
			assertTrue(loaded[0].get(0).isPurchasable());
			assertFalse(loaded[0].get(1).isPurchasable());

			// Buying the non-purchasable ticket ends in onTicketPurchaseFinished with that ticket,
			// and no activity is started.
			tm.addToCart(loaded[0].get(1));
			tm.purchaseTickets();
			assertEquals("Other network", failed[0].getName());
			assertNull(Shadows.shadowOf(app).getNextStartedActivity());

			tm.addToCart(loaded[0].get(0));
			// Buying the purchasable ticket empties the cart and starts the library's activity,
			// whose ExternalConnector extra carries the ticket-purchase start function and the
			// leg's origin and destination names.
			tm.purchaseTickets();
			assertEquals(0, tm.getShoppingCart().getItems().size());
			Intent started = Shadows.shadowOf(app).getNextStartedActivity();
			assertNotNull(started);
			assertEquals("de.norlalin.htd.android.lib.HTDActivity", started.getComponent().getClassName());
			ExternalConnector excon = (ExternalConnector) started.getSerializableExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME);
			assertEquals(ExternalConnector.FUNKTION_TICKETKAUF, excon.getStartFunction());
			assertEquals("Hauptbahnhof", excon.getStart());
			assertEquals("Marktplatz", excon.getEnd());
		} finally {
			// A listener left registered on the long-lived manager would receive the events of
			// later tests.
			tm.removeTicketingListener(listener);
		}
	}

	/** Takes the events; it keeps the last purchase's ticket and outcome. */
	public static class RecordingListener implements ITicketingManager.TicketingListener {
		/**
		 * Public so that other tests, TicketScreensTest among them, can read the last purchase
		 * outcome after driving the screens.
		 */
		public Ticket finished;
		public com.ixvatro.efa.ticketing.exceptions.MobileTicketingException finishedWith;
		public void onAuthenticationStatusChange(boolean authResult) {}
		public void onAvailableTicketsLoaded(List<Ticket> tickets) {}
		public void onPurchasedTicketsLoaded(List<Ticket> tickets) {}
		public void onShoppingCartChanged(List<ShoppingCart.ShoppingCartItem> tickets) {}
		public void onTicketPurchaseFinished(Ticket ticket, com.ixvatro.efa.ticketing.exceptions.MobileTicketingException exception) {
			finished = ticket;
			finishedWith = exception;
		}
		public void onTicketingError(com.ixvatro.efa.ticketing.exceptions.MobileTicketingException ex) {}
		public void onTicketPlacedInShoppingCart() {}
		public void onStartIntent(Intent intentToStart) {}
		public void onTicketPurchaseProgressUpdate(TicketPurchaseProgressUpdateArgs args) {}
	}
}
