/*
 * Robolectric test of the cold start with native graphics. The splash screen hands over to the
 * main activity, which must have written the profile's routing defaults and an install id. The
 * window is then redrawn into a bitmap until nine sample points in the visible map area show the
 * expected blend of base tile and overlay. The bitmap is saved as a PNG whether or not that
 * happens.
 */
package com.ixvatro.NVBWCyclePlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.map.MdvMap;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.testing.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start command: the app from its launcher against the replacement server; the screen that
 * comes up (the main map with the base tiles and the state cycle-route overlay the server sends)
 * is saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	@Test
	public void launcherShowsTheMainMapWithItsLayers() throws Exception {
		StartupScreen splash = Robolectric.buildActivity(StartupScreen.class).setup().get();
		// The splash screen starts the main screen only after a delay; running the looper 2100 ms
		// forward queues that intent, which is then replayed into the main activity.
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		NVBWCyclePlanner main = MainScreen.start(next).get();
		// the start wrote the profile's routing defaults and the install id
		assertEquals("normal", ProfileManager.getInstance().getCurrentEfaPrefs().getString("changeSpeed", null));
		assertNotNull(ProfileManager.getInstance().getAppPreference("installid"));
		View decor = main.getWindow().getDecorView();
		MdvMap map = main.getMapView();
		// the part of the map that shows on the screen: below the routing panel
		int[] mapAt = new int[2];
		int[] panelAt = new int[2];
		map.getLocationInWindow(mapAt);
		View panel = main.findViewById(R.id.overlay_container);
		panel.getLocationInWindow(panelAt);
		// The visible band runs from the lower of the map's top and the routing panel's bottom
		// down to the map's bottom; more than a quarter of the map's height must remain.
		int top = Math.max(mapAt[1], panelAt[1] + panel.getHeight());
		int bottom = mapAt[1] + map.getHeight();
		assertTrue("the map shows below the routing panel", bottom - top > map.getHeight() / 4);
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// the layer configs and tiles arrive from the server in the background
		boolean drawn = false;
		// Up to 150 rounds of 100 ms, about fifteen seconds, redrawing the window until all nine
		// samples match.
		for (int i = 0; i < 150 && !drawn; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			decor.draw(new Canvas(screen));
			drawn = true;
			for (int x = 0; x < 3; x++) {
				for (int y = 0; y < 3; y++) {
					// Samples a 3×3 grid with a 2 px margin. For a 1080 px wide map, x is 2, 539
					// and 1077 px from its left edge.
					drawn &= baseUnderStateRoutes(screen.getPixel(mapAt[0] + 2 + x * (map.getWidth() - 5) / 2, top + 2 + y * (bottom - top - 5) / 2));
				}
			}
		}
		// The PNG is written before the assertion, so the screen is kept even when the tiles never
		// arrived.
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue("the map's tiles from the server on the screen", drawn);
		assertTrue(png.length() > 0);
	}

	/** The base tile E8F0D8 under the state cycle-route overlay 3050D0 at alpha 0x50: AEBED5. */
	private static boolean baseUnderStateRoutes(int pixel) {
		// Requires an opaque pixel within 3 of each channel. For red, 232 blended with 48 at
		// 80/255 gives about 174, which is 0xAE.
		return Color.alpha(pixel) == 0xFF && Math.abs(Color.red(pixel) - 0xAE) < 4
				&& Math.abs(Color.green(pixel) - 0xBE) < 4 && Math.abs(Color.blue(pixel) - 0xD5) < 4;
	}
}
