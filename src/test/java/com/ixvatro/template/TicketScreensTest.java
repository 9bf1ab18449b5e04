/*
 * Drives the app's ticket screens as a user would. Each list activity is built from the intent
 * that the ticketing customizer starts, then rows are clicked and the options menu is used. The
 * traffic-network choice in Settings is followed through to the purchase intent and the first
 * screen of the ticketing library. All tests share the TicketingManager singleton, so configure()
 * resets the backend list and the stored network choice, and tearDown() calls teardown.
 */
package com.ixvatro.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingManagerTest;
import com.ixvatro.efa.ui.views.ticket.TicketView;

import com.ixvatro.testing.Trips;
import com.ixvatro.testing.Views;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import de.norlalin.htd.android.lib.HtdHost;
import de.norlalin.htd.android.lib.TicketingTestSupport;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;

/** The ticket list screens, their menu, and the ticketing library's settings category. */
@RunWith(RobolectricTestRunner.class)
public class TicketScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final TicketingManager tm = TicketingManager.getInstance();

	@Before
	public void configure() {
		AppConfig.init(new AppConfig() {
		});
		AppConfig.getInstance().Ticketing_Backends = new String[] {"HandyTicketDELib"};
		GlobalDataManager.getInstance().setContext(app);
		// Without this, a network chosen by an earlier test would change which region the purchase
		// opens.
		ProfileManager.getInstance(app).removeAppPreference("Ticketing.HandyTicketDE.UserSelectedTrafficNetwork");
	}

	@After
	public void tearDown() {
		tm.teardown();
	}

	@Test
	public void theTicketListOfTheTripBuysAClickedTicketAndLearnsThatTheLibraryWasLeft() throws Exception {
		tm.inject(app);
		// The tickets are loaded before the listener is added, so the listener records only the
		// purchase.
		tm.loadAvailableTickets(Trips.tramTrip(), app);
		TicketingManagerTest.RecordingListener listener = new TicketingManagerTest.RecordingListener();
		tm.addTicketingListener(listener);
		// The activity is built from exactly the intent that the customizer's showTicketing call
		// starts; see opened().
		TicketListActivity activity = Robolectric.buildActivity(TicketListActivity.class,
				opened(AppConfig.getInstance().Ticketing_Customizer::showTicketing)).setup().get();
		List<View> rows = Views.find(activity.getWindow().getDecorView(), TicketView.class);
		// Trips.tramTrip carries two tickets, which gives two TicketView rows.
		assertEquals(2, rows.size());

		rows.get(0).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("de.norlalin.htd.android.lib.HTDActivity", started.intent.getComponent().getClassName());
		// Returning RESULT_CANCELED from the library reports the clicked ticket as finished with
		// an exception.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertEquals("Single ticket", listener.finished.getName());
		assertNotNull(listener.finishedWith);
		tm.removeTicketingListener(listener);

		// A RoboMenu lets the test create the options menu itself and select its items by id; 103
		// leads to Settings and 101 to HelpForm.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(103));
		assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onOptionsItemSelected(menu.findItem(101));
		assertEquals(HelpForm.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void thePlainTicketListShowsTheCartWithItsTotalAndBuysIt() throws Exception {
		tm.inject(app);
		Trip trip = Trips.tramTrip();
		tm.loadAvailableTickets(trip, app);
		// Both tickets go into the cart, so the total the screen must show is 2.5 + 7 = 9.5.
		tm.addToCart(trip.getTickets().get(0));
		tm.addToCart(trip.getTickets().get(1));
		TicketListPlainActivity activity = Robolectric.buildActivity(TicketListPlainActivity.class,
				opened(AppConfig.getInstance().Ticketing_Customizer::showTicketList)).setup().get();
		assertEquals(2, Views.find(activity.getWindow().getDecorView(), TicketView.class).size());
		// A Ticket with fare 9.5 yields the same fare formatting as the total view, so the check
		// does not depend on the currency format.
		Ticket total = new Ticket();
		total.setFare(9.5f);
		assertTrue(activity.totalView.getText().toString().endsWith(total.getFormattedFare()));

		// Clicking the second row buys the whole cart: the cart is empty afterwards, and the
		// library's activity is started for a result.
		Views.find(activity.getWindow().getDecorView(), TicketView.class).get(1).performClick();
		assertEquals(0, tm.getShoppingCart().getItems().size());
		assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void theSettingsCategoryChoosesTheTrafficNetworkWhoseProductsTheNextPurchaseOpens() throws Exception {
		AppConfig config = AppConfig.getInstance();
		config.HandyTicketDE_AllowTrafficNetworkChange = true;
		Map<String, AppConfig.HandyTicketDETrafficNetworkConfig> networks = new LinkedHashMap<String, AppConfig.HandyTicketDETrafficNetworkConfig>();
		// Each config's second and third values are what a purchase carries later. Choosing
		// NORDTAL stores 44 as the selected network and puts 44 and "11" into the
		// ExternalConnector.
		networks.put("SUEDHAFEN", config.new HandyTicketDETrafficNetworkConfig("SUEDHAFEN", "57", "22", "app2", "sys2"));
		networks.put("NORDTAL", config.new HandyTicketDETrafficNetworkConfig("NORDTAL", "44", "11", "app1", "sys1"));
		// Insertion order puts SUEDHAFEN first, so the order of the dialog below is its own and
		// not the map's.
		config.HandyTicketDETrafficNetworkConfigs = networks;
		// Set beforehand so that the network choice can be seen removing it.
		ProfileManager.getInstance().setAppPreference("htdlib_synchronized", "true");

		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		Preference choose = settings.findPreference("HandyTicketDEChooseNetworkButton");
		// The click listener is called directly; the networks appear in a dialog that holds a
		// ListView.
		choose.getOnPreferenceClickListener().onPreferenceClick(choose);
		ListView list = (ListView) Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
		// the networks by their names, by region number
		assertEquals("Verkehrsverbund Nordtal", list.getAdapter().getItem(0));
		assertEquals("Stadtwerke Südhafen", list.getAdapter().getItem(1));
		shadowOf(list).performItemClick(0);

		assertEquals("44", ProfileManager.getInstance().getAppPreference("Ticketing.HandyTicketDE.UserSelectedTrafficNetwork"));
		assertFalse(ProfileManager.getInstance().hasAppPreference("htdlib_synchronized"));
		assertTrue(choose.getSummary().toString().contains("Verkehrsverbund Nordtal"));

		tm.inject(app);
		Trip trip = Trips.tramTrip();
		tm.loadAvailableTickets(trip, app);
		tm.addToCart(trip.getTickets().get(0));
		// The library is started from the settings activity, so its intent is read from the
		// settings shadow.
		tm.purchaseTickets(settings);
		Intent started = shadowOf(settings).getNextStartedActivityForResult().intent;
		ExternalConnector excon = (ExternalConnector) started.getSerializableExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME);
		assertEquals(44, excon.getInitialKvp());
		assertEquals("11", excon.getPv());
		// the library opens with that region's products
		HtdHost.newProcess();
		// The purchase intent is run in the library host, and its first screen is taken.
		Fragment products = HtdHost.screen(HtdHost.start(started));
		assertTrue(products instanceof ProductSelectionFragment);
		assertTrue(TicketingTestSupport.texts(products.getView()).contains("Streckenticket"));
		HtdHost.settle();
	}

	/** The screen that the customizer's library call opens from a screen of the app. */
	private static Intent opened(Consumer<Activity> call) {
		// A bare Activity serves only as the caller. The customizer call starts its screen from
		// it, and the shadow hands back that intent, or null if nothing was started.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		call.accept(screen);
		return shadowOf(screen).getNextStartedActivity();
	}
}
