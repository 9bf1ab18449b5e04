/*
 * Builds the splash with Robolectric and moves the paused main looper's clock by hand, so the
 * splash's delayed start runs only once 2000 ms have passed. One test sees nothing started at 1900
 * ms and the main screen started 200 ms later. The other presses back and tears the activity down
 * before the delay, then expects no start even after the clock passes it.
 */
package com.ixvatro.NVBWCyclePlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The launcher's splash: the start image for 2 s, then the main map screen. */
@RunWith(RobolectricTestRunner.class)
public class StartupScreenTest {

	@Test
	public void splashShowsForTwoSecondsThenStartsTheMainScreen() {
		StartupScreen splash = Robolectric.buildActivity(StartupScreen.class).setup().get();
		ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
		// `peek` leaves the queue untouched, unlike the `getNextStartedActivity` call below.
		assertNull(shadowOf(splash).peekNextStartedActivity());
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(NVBWCyclePlanner.class.getName(), next.getComponent().getClassName());
		// The splash finishes itself once it has started the main screen.
		assertTrue(splash.isFinishing());
	}

	@Test
	public void backDuringTheSplashOpensNoMainScreen() {
		ActivityController<StartupScreen> controller = Robolectric.buildActivity(StartupScreen.class).setup();
		StartupScreen splash = controller.get();
		splash.onBackPressed();
		// The activity is destroyed before the clock reaches the delay, and the pending start must
		// then never fire.
		controller.pause().stop().destroy();
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash).peekNextStartedActivity());
	}
}
