/*
 * Drives MentzTicketingManager against the replacement ticket shop that configureShop starts,
 * through a Recorder listener that turns each callback into a short string on a blocking queue. A
 * test calls a manager method and then waits with take for the matching event, so calls and events
 * stay in step even though the manager answers on request threads. The tests cover sign-in and
 * sign-out, a refused stored token, the product list, purchases and credits, reordering from the
 * history through the product view, the upcount view, server time sync, marking trip tickets
 * purchasable and the date-type calendar.
 */
package com.ixvatro.efa.mentzticketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.util.Base64;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingChildProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingParentProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingProductCategory;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingPurchasedTicket;
import com.ixvatro.efa.mentzticketing.views.MentzTicketingProductView;
import com.ixvatro.efa.mentzticketing.views.MentzTicketingUpcountView;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingProductViewListener;
import com.ixvatro.efa.profile.ProfileManager;

import com.ixvatro.testing.Views;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import replacement.ReplacementServer;
import replacement.TicketShop;

/** The shop client against the replacement ticket shop: the library calls as a shop screen makes them. */
@RunWith(RobolectricTestRunner.class)
public class MentzTicketingManagerTest {

	/**
	 * The shop base URL is https on the replacement shop's host.
	 */
	static final String SHOP = "https://" + TicketShop.HOST;

	private final Application app = RuntimeEnvironment.getApplication();
	private final Recorder events = new Recorder();
	private MentzTicketingManager manager;

	/** The shop configuration a ticketing app sets; the NVBW configuration leaves it off. */
	static void configureShop(Application app) throws Exception {
		// The server must run before the URLs point at it; the URL fields are set on the instance
		// AppConfig.init installs, so they come after it, and ProfileManager is initialised only
		// once the context is set.
		ReplacementServer.start();
		AppConfig.init(new AppConfig() {
		});
		AppConfig.getInstance().MentzTicketing_BaseUrl = SHOP;
		AppConfig.getInstance().MentzTicketing_EfaCalendarUrl = SHOP + "/efa/datetypes.csv";
		GlobalDataManager.getInstance().setContext(app);
		ProfileManager.getInstance(app).init();
	}

	@Before
	public void setUp() throws Exception {
		configureShop(app);
		// Each test gets a fresh manager with its own Recorder attached.
		manager = new MentzTicketingManager(app);
		manager.addMentzTicketingListener(events);
	}

	@After
	public void tearDown() {
		manager.removeMentzTicketingListener(events);
		// Signing out after every test keeps one test's session from carrying into the next.
		manager.signOut();
	}

	@Test
	public void signInLoadsTheCustomerWithoutActivePaymentAndSignOutForgetsHim() {
		// A wrong password produces an error of type AUTHORIZATION for process SIGNIN and leaves
		// the user signed out.
		manager.signIn("anna@example.org", "wrong");
		assertEquals("error AUTHORIZATION SIGNIN", events.take("error"));
		assertFalse(manager.isSignedIn());

		signIn("anna@example.org", "radweg");
		// This customer has no active payment, so the loaded user data is not eligible to
		// purchase.
		assertEquals("100231", manager.getUserData(false).getCustomerId());
		assertFalse(manager.getUserData(false).isEligibleToPurchase());

		manager.signOut();
		assertFalse(manager.isSignedIn());
		assertNull(manager.getUserData(false));
		// Sign-out also removes the stored customer id preference.
		assertNull(ProfileManager.getInstance().getAppPreference("mentzticketing_customerid"));
	}

	@Test
	public void aTokenTheShopRefusesWith401SignsTheUserOut() throws Exception {
		// The stored token is AES-encrypted under the SHA-256 digest of the stored timestamp
		// string and Base64-encoded; isSignedIn accepts it as a stored session, but the shop
		// refuses it.
		String timestamp = "1700000000000";
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		Cipher c = Cipher.getInstance("AES");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md.digest(timestamp.getBytes()), "AES"));
		ProfileManager.getInstance().setAppPreference("mentzticketing_token_timestamp", timestamp);
		ProfileManager.getInstance().setAppPreference("mentzticketing_token",
				Base64.encodeToString(c.doFinal("expired-token".getBytes()), Base64.DEFAULT));
		assertTrue(manager.isSignedIn());

		// Fetching user data from the shop fails, so null is returned, the signOut event comes
		// before the error event, and the user ends signed out.
		assertNull(manager.getUserData(true));
		events.take("signOut");
		assertEquals("error AUTHORIZATION GETUSERDATA", events.take("error"));
		assertFalse(manager.isSignedIn());
	}

	@Test
	public void theProductListIsGroupedByCategory() {
		// Categories come in the map's iteration order: Tickets holding two parent products, then
		// Cards holding one.
		Map<MentzTicketingProductCategory, List<MentzTicketingParentProduct>> products = loadProducts();
		List<String> names = new ArrayList<String>();
		for (Map.Entry<MentzTicketingProductCategory, List<MentzTicketingParentProduct>> entry : products.entrySet()) {
			names.add(entry.getKey().getName() + ":" + entry.getValue().size());
		}
		assertEquals(Arrays.asList("Tickets:2", "Cards:1"), names);
		assertEquals(2, product("SINGLE").getChildProducts().size());
		assertEquals("CARD10-CREDIT", product("CARD10").getCreditProductInfo().getChargeSKU());
	}

	@Test
	public void anOrderWithoutActivePaymentIsRefusedAndLeavesNoTicketInTheWallet() {
		signIn("anna@example.org", "radweg");
		loadProducts();
		// Without active payment the order fails with SERVER_NOTAVAILABLE for PURCHASE and the
		// wallet stays empty; buying credit fails the same way for BUYCREDIT and the credit count
		// stays 0.
		manager.purchaseTickets(new ArrayList<MentzTicketingShoppingCartItem>(Arrays.asList(singleTicket("SINGLE-1"))));
		assertEquals("error SERVER_NOTAVAILABLE PURCHASE", events.take("error"));
		assertEquals(0, manager.getPurchasedTickets().size());

		manager.chargeCredits(new MentzTicketingCreditShoppingCartItem(product("CARD10")));
		assertEquals("error SERVER_NOTAVAILABLE BUYCREDIT", events.take("error"));
		assertEquals(Integer.valueOf(0), manager.getUserCredits().get("CARD10-CREDIT"));
	}

	@Test
	public void aPaidPurchaseStoresTheTicketsEncryptedAndTheyAreReadBackAfterARestart() throws Exception {
		// Payment is activated before sign-in so the user data loaded afterwards is eligible.
		TicketShop.activatePaymentForTest("ben@example.org");
		signIn("ben@example.org", "tandem");
		assertTrue(manager.getUserData(true).isEligibleToPurchase());
		loadProducts();
		MentzTicketingShoppingCartItem item = singleTicket("SINGLE-2");
		// Quantity 2 must add two tickets to the wallet.
		item.setQuantity(2);
		int before = manager.getPurchasedTickets().size();
		manager.purchaseTickets(new ArrayList<MentzTicketingShoppingCartItem>(Arrays.asList(item)));
		events.take("purchaseCompleted");

		// The first manager is destroyed and a new one reads the stored wallet back, including the
		// user name, barcode and zone option of the bought ticket.
		manager.destroy();
		MentzTicketingManager restarted = new MentzTicketingManager(app);
		List<MentzTicketingPurchasedTicket> wallet = restarted.getPurchasedTickets();
		assertEquals(before + 2, wallet.size());
		MentzTicketingPurchasedTicket ticket = restarted.loadPurchasedTicket(wallet.get(0).getTicketID());
		assertEquals("SINGLE-2", ticket.getSku());
		assertEquals("Ben Kurz", ticket.getUserName());
		assertNotNull(ticket.getBarcode());
		assertEquals("5", ticket.getCustomOptions().get(option("zoneTo")));
	}

	@Test
	public void creditIsBoughtAndThenSpentOnATicket() throws Exception {
		TicketShop.activatePaymentForTest("ben@example.org");
		signIn("ben@example.org", "tandem");
		loadProducts();
		// Charging CARD10 adds 10 credits and one credit ticket spends 1: before + 10, then before
		// + 9.
		int before = manager.getUserCredits().get("CARD10-CREDIT");

		MentzTicketingCreditShoppingCartItem credit = new MentzTicketingCreditShoppingCartItem(product("CARD10"));
		manager.chargeCredits(credit);
		events.take("creditCharged");
		assertEquals(Integer.valueOf(before + 10), manager.getUserCredits().get("CARD10-CREDIT"));

		manager.purchaseCreditTicket(new MentzTicketingShoppingCartItem(product("CARD10").getChildProducts().get(0)));
		events.take("purchaseCompleted");
		assertEquals(Integer.valueOf(before + 9), manager.getUserCredits().get("CARD10-CREDIT"));
	}

	@Test
	public void theOrderHistoryListsBoughtTicketsAndAnOrderIsBoughtAgainWithItsOptions() throws Exception {
		TicketShop.activatePaymentForTest("ben@example.org");
		signIn("ben@example.org", "tandem");
		loadProducts();
		manager.purchaseTickets(new ArrayList<MentzTicketingShoppingCartItem>(Arrays.asList(singleTicket("SINGLE-1"))));
		events.take("purchaseCompleted");

		// The order history lists the bought ticket without a barcode.
		manager.loadOrderList();
		events.take("orders");
		MentzTicketingPurchasedTicket last = events.orders.get(events.orders.size() - 1);
		assertEquals("SINGLE-1", last.getSku());
		assertNull(last.getBarcode());

		// Showing the converted order in a product view disables the zone field but leaves
		// add-to-cart enabled, and the item it adds keeps the order's sku and zones 3 and 5.
		MentzTicketingProductData again = manager.convertOrderToProductData(last);
		MentzTicketingShoppingCartItem[] added = new MentzTicketingShoppingCartItem[1];
		MentzTicketingProductView view = productView(added);
		view.setProductData(again);
		// Idling the main looper runs the view updates posted by setProductData before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Views.find(view, EditText.class).get(0).isEnabled());
		assertTrue(view.findViewById(com.ixvatro.common.R.id.addtocart_button).isEnabled());
		assertTrue(view.findViewById(com.ixvatro.common.R.id.addtocart_button).performClick());
		assertEquals("SINGLE-1", added[0].getSku());
		assertEquals("3", added[0].getCustomOptions().get("zoneFrom"));
		assertEquals("5", added[0].getCustomOptions().get("zoneTo"));
	}

	@Test
	public void aProductIsConfiguredInTheProductViewAndPutInTheCart() {
		// Neither the product list nor the product view needs a signed-in user.
		loadProducts();
		MentzTicketingShoppingCartItem[] added = new MentzTicketingShoppingCartItem[1];
		MentzTicketingProductView view = productView(added);
		view.setProduct(product("SINGLE"));
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) Views.find(view, Spinner.class).get(0)).setSelection(1);
		// Selecting index 1 on the first spinner picks the second child product, SINGLE-2;
		// add-to-cart stays disabled until both zone fields are filled.
		shadowOf(Looper.getMainLooper()).idle();
		Button addToCart = (Button) view.findViewById(com.ixvatro.common.R.id.addtocart_button);
		assertFalse(addToCart.isEnabled());

		List<View> fields = Views.find(view, EditText.class);
		((EditText) fields.get(0)).setText("3");
		((EditText) fields.get(1)).setText("5");
		assertTrue(addToCart.isEnabled());
		assertTrue(addToCart.performClick());
		assertEquals("SINGLE-2", added[0].getSku());
		assertEquals("3", added[0].getCustomOptions().get("zoneFrom"));
		assertEquals("5", added[0].getCustomOptions().get("zoneTo"));
	}

	@Test
	public void theUpcountViewCountsAShownTicketsAgeAndTellsWhenItExpired() throws Exception {
		// serverTimeDifference is static, so the value set here stays for later tests in the same
		// run; the time sync test sets its own.
		MentzTicketingManager.serverTimeDifference = 5000;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MentzTicketingUpcountView view = new MentzTicketingUpcountView(activity);
		activity.setContentView(view);
		TextView text = (TextView) view.findViewById(com.ixvatro.common.R.id.upcounttext);

		// A ticket valid for one more hour, shown as started 30 seconds ago; the sleep lets the
		// counter tick, idling delivers its text, and stop freezes it at the expected 30000.
		view.setOrder(ticketValidFor(3600000));
		view.start(MentzTicketingManager.nowTimeStamp() - 30000);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		view.stop();
		assertEquals("30000", text.getText().toString());

		// A ticket that expired a minute ago must show the expired text instead of a count.
		view.setOrder(ticketValidFor(-60000));
		view.start(MentzTicketingManager.nowTimeStamp() - 600000);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		view.stop();
		assertEquals(activity.getString(com.ixvatro.common.R.string.mentzticketing_expired), text.getText().toString());
	}

	/**
	 * Stores validUntil in the ticketing date format at now plus millis; a negative millis puts it
	 * in the past.
	 */
	private static MentzTicketingPurchasedTicket ticketValidFor(long millis) {
		Map<MentzTicketingCustomOption, String> options = new java.util.HashMap<MentzTicketingCustomOption, String>();
		options.put(option("validUntil"), MentzTicketingManager.getTicketingSystemDateTimeFormat()
				.format(new java.util.Date(MentzTicketingManager.nowTimeStamp() + millis)));
		return new MentzTicketingPurchasedTicket(0, "1", "Single ticket", "SINGLE-1", 2.5f, options, "barcode", "");
	}


	@Test
	public void theServerTimeOffsetComesFromTheShopsDateHeader() throws Exception {
		// Starting from one hour makes any update visible; the loop polls up to 100 × 100 ms = 10
		// s, and the shop's Date header must land within 2 seconds of the local clock.
		MentzTicketingManager.serverTimeDifference = 3600000;
		manager.syncServerTime();
		for (int i = 0; i < 100 && MentzTicketingManager.serverTimeDifference == 3600000; i++) {
			Thread.sleep(100);
		}
		assertTrue(Math.abs(MentzTicketingManager.serverTimeDifference) < 2000);
	}

	@Test
	public void tripTicketsWhoseUidIsAShopProductBecomePurchasable() {
		// A one-leg trip from a stop with mode 5 and zones 10 and 2; only the ticket whose uid is
		// a shop SKU, SINGLE-2, becomes purchasable.
		loadProducts();
		Trip trip = new Trip();
		PartialTrip leg = new PartialTrip();
		Odv origin = new Odv();
		origin.setType(Odv.TYPE_ODV_STOP);
		origin.setName("Hauptbahnhof");
		origin.setPlaceName("Stuttgart");
		origin.setID("5006118");
		leg.setOrigin(origin);
		leg.setMot(5);
		trip.addPartialTrip(leg);
		trip.getTariffZones().addAll(Arrays.asList("10", "2"));
		Ticket shop = new Ticket();
		shop.setUid("SINGLE-2");
		Ticket other = new Ticket();
		other.setUid("EFA-ONLY");
		trip.addTicket(shop);
		trip.addTicket(other);

		manager.syncTripTickets(trip);
		assertTrue(shop.isPurchasable());
		assertFalse(other.isPurchasable());
	}

	@Test
	public void theManagerStartUpLoadsTheDateTypeCalendar() throws Exception {
		// Moves to the coming Sunday: on a Wednesday (day 4) that is 1 - 4 + 7 = 4 days ahead, and
		// on a Sunday 7 days ahead; Saturday and Monday are the days either side.
		Calendar sunday = Calendar.getInstance();
		sunday.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - sunday.get(Calendar.DAY_OF_WEEK) + 7);
		Calendar saturday = (Calendar) sunday.clone();
		saturday.add(Calendar.DAY_OF_MONTH, -1);
		Calendar monday = (Calendar) sunday.clone();
		monday.add(Calendar.DAY_OF_MONTH, 1);
		MentzTicketingDateTypeHelper helper = MentzTicketingDateTypeHelper.getInstance(app);
		// The calendar loads in the background, so this polls up to 10 s until Sunday is
		// classified.
		for (int i = 0; i < 100 && helper.getDateType(sunday.getTime()) != MentzTicketingDateTypeHelper.MentzTicketingDateType.SUNDAY_OR_HOLIDAY; i++) {
			Thread.sleep(100);
		}
		assertEquals(MentzTicketingDateTypeHelper.MentzTicketingDateType.SUNDAY_OR_HOLIDAY, helper.getDateType(sunday.getTime()));
		assertEquals(MentzTicketingDateTypeHelper.MentzTicketingDateType.SATURDAY, helper.getDateType(saturday.getTime()));
		assertEquals(MentzTicketingDateTypeHelper.MentzTicketingDateType.REGULAR, helper.getDateType(monday.getTime()));
	}

	/** A product view on a screen; the item it puts in the cart lands in added[0]. */
	private static MentzTicketingProductView productView(final MentzTicketingShoppingCartItem[] added) {
		// The view is the content of a real activity; the listener stores the added item and
		// ignores stop-suggestion requests.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MentzTicketingProductView view = new MentzTicketingProductView(activity);
		activity.setContentView(view);
		view.setProductViewListener(new MentzTicketingProductViewListener() {
			public void onAddToCart(MentzTicketingShoppingCartItem item) {
				added[0] = item;
			}

			public void onOdvSuggestRequired(String usage) {
			}
		});
		return view;
	}

	private void signIn(String user, String password) {
		// Waits for the signIn event carrying the same address before checking the state.
		manager.signIn(user, password);
		assertEquals("signIn " + user, events.take("signIn"));
		assertTrue(manager.isSignedIn());
	}

	private Map<MentzTicketingProductCategory, List<MentzTicketingParentProduct>> loadProducts() {
		// Forces the product list to load, waits for it and returns the map the Recorder kept.
		manager.loadProductList(true);
		events.take("products");
		return events.products;
	}

	private MentzTicketingParentProduct product(String sku) {
		// Linear search over every category; returns null when no parent product has the sku.
		for (List<MentzTicketingParentProduct> list : events.products.values()) {
			for (MentzTicketingParentProduct product : list) {
				if (product.getSku().equals(sku)) {
					return product;
				}
			}
		}
		return null;
	}

	private MentzTicketingShoppingCartItem singleTicket(String sku) {
		// A child of SINGLE with the given sku, set for zones 3 to 5; null when no child matches.
		for (MentzTicketingChildProduct child : product("SINGLE").getChildProducts()) {
			if (child.getSku().equals(sku)) {
				MentzTicketingShoppingCartItem item = new MentzTicketingShoppingCartItem(child);
				item.addCustomOption("zoneFrom", "3");
				item.addCustomOption("zoneTo", "5");
				return item;
			}
		}
		return null;
	}

	static MentzTicketingCustomOption option(String name) {
		return new MentzTicketingCustomOption(name, "field", new ArrayList<String>());
	}

	/** Records the manager's events, which arrive on the request threads. */
	static class Recorder implements IMentzTicketingListener {
		/**
		 * The queue is thread-safe and the fields are volatile because the manager writes them on
		 * request threads while the test thread reads them; each field is set before its event is
		 * queued, so it is visible once take returns.
		 */
		final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();
		volatile Map<MentzTicketingProductCategory, List<MentzTicketingParentProduct>> products;
		volatile List<MentzTicketingPurchasedTicket> orders;

		/** The next event, which must start with the expected word. */
		String take(String expected) {
			try {
				// Waits up to 10 seconds; no event fails with "no event" plus the expected word,
				// and a mismatch fails with the event itself as message.
				String event = queue.poll(10, TimeUnit.SECONDS);
				assertNotNull("no event " + expected, event);
				assertTrue(event, event.startsWith(expected));
				return event;
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}

		public void onProductListLoaded(Map<MentzTicketingProductCategory, List<MentzTicketingParentProduct>> productMap) {
			products = productMap;
			queue.add("products");
		}

		public void onOrderListLoaded(List<MentzTicketingPurchasedTicket> orderList) {
			orders = orderList;
			queue.add("orders");
		}

		public void onTicketingError(MentzTicketingError error) {
			// Errors are recorded as error, type, process, which the tests compare as one string.
			queue.add("error " + error.getErrorType() + " " + error.getProcess());
		}

		public void onCreditCharged() {
			queue.add("creditCharged");
		}

		public void onPurchaseCompleted() {
			queue.add("purchaseCompleted");
		}

		public void onSignIn(String email) {
			queue.add("signIn " + email);
		}

		public void onSignOut() {
			queue.add("signOut");
		}
	}
}
