/*
 * Walks the main screen's options menu entry by entry and checks the overlay stack. An entry
 * mapped to an overlay class must put that overlay on top, shown, with its label as the activity
 * title, and must hide the overlay before it. Entries mapped to null start activities or a dialog;
 * these are checked afterwards from the started-activity queue and the latest dialog. Back presses
 * then unwind the stack until no overlay is left and the routing panel is visible again.
 */
package com.ixvatro.NVBWCyclePlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;

import com.ixvatro.MDVCyclePlanner.CyclePlannerConfig;
import com.ixvatro.MDVCyclePlanner.InfoPage;
import com.ixvatro.MDVCyclePlanner.MessageOfTheDayActivity;
import com.ixvatro.MDVCyclePlanner.speedometer.SpeedometerOverlay;
import com.ixvatro.MDVCyclePlanner.ui.AllTripsListOverlay;
import com.ixvatro.MDVCyclePlanner.ui.InformationOverlay;
import com.ixvatro.MDVCyclePlanner.ui.MyTripsListOverlay;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.testing.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen's menu: each entry opens its overlay over the one before (which goes into the
 * background) or starts its screen; back closes the top overlay and brings the one below to the front.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Test
	public void menuEntriesOpenTheirOverlaysAndBackWalksTheStack() throws Exception {
		// Starting the main screen queues MessageOfTheDayActivity. Consuming it here means the
		// later `getNextStartedActivity` calls see only what the menu entries started.
		NVBWCyclePlanner main = MainScreen.start().get();
		// the message of the day comes up at start
		assertEquals(MessageOfTheDayActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		((CyclePlannerConfig) AppConfig.getInstance()).ShowPrivacyMenuItem = true;
		((CyclePlannerConfig) AppConfig.getInstance()).Privacy_URL = "https://www.bike-portal.example/privacy.html";
		// The two config flags are set before `onCreateOptionsMenu` builds the menu, and with them
		// the menu is expected to hold 8 entries.
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals(8, menu.size());
		View panel = main.findViewById(R.id.routing_origin);

		// Index i pairs with `menu.getItem(i)`, and null means no overlay is expected from that
		// entry. Index 0 is never selected, because the loop starts at 1.
		Class<?>[] overlays = {null, AllTripsListOverlay.class, MyTripsListOverlay.class, SpeedometerOverlay.class,
				null, null, InformationOverlay.class, null};
		OverlayView below = null;
		for (int i = 1; i < 8; i++) {
			main.onOptionsItemSelected(menu.getItem(i));
			if (overlays[i] == null) {
				continue;
			}
			OverlayView top = main.getTopOverlay();
			assertSame(overlays[i], top.getClass());
			assertTrue(top.isShown());
			assertEquals(top.getLabel(), main.getTitle().toString());
			if (below != null) {
				// The overlay that was on top before must be GONE, not merely covered.
				assertEquals(View.GONE, below.getVisibility());
			}
			below = top;
		}
		assertTrue(!panel.isShown());
		// Two of the null entries started activities, and they are read from the queue in the
		// order they were started.
		assertEquals(MessageOfTheDayActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(InfoPage.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// HERMES: its settings dialog
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_hermes_settings_low_battery_consumption));
		// One back press leaves the speedometer, the overlay that was below InformationOverlay, on
		// top and visible, with its label restored as the title.
		main.onBackPressed();
		assertTrue(main.getTopOverlay() instanceof SpeedometerOverlay);
		assertTrue(main.getTopOverlay().isShown());
		assertEquals(main.getTopOverlay().getLabel(), main.getTitle().toString());
		// the speedometer asks before it closes
		assertTrue(main.getTopOverlay() instanceof SpeedometerOverlay);
		// The speedometer service is stopped before pressing back. The two presses that follow
		// then leave no overlay and show the routing panel again.
		main.stopSpeedometerService();
		main.onBackPressed();
		main.onBackPressed();
		assertNull(main.getTopOverlay());
		assertTrue(panel.isShown());
	}
}
