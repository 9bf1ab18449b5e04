/*
 * Shows only the Bed+Bike category, by setting each POICategory's visibility from its drawing
 * classes and then notifying the main screen. The map is then centred so the special layer loads
 * its points, and `waitForPoints` polls until at least three have arrived. A tap at a point's
 * pixel position opens its tooltip, and a click on the tooltip opens OdvDetailsOverlay. The origin
 * and via buttons close that overlay and store the place in GlobalDataManager under "Origin" and
 * "Via", which the routing panel then displays.
 */
package com.ixvatro.NVBWCyclePlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.ui.OdvDetailsOverlay;
import com.ixvatro.common.map.MdvMap;
import com.ixvatro.common.map.layer.ILayer;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.ui.POICategory;
import com.ixvatro.testing.MainScreen;
import com.ixvatro.testing.ShadowSaxXml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * A place from the map: tapping a Bed+Bike point shows its tooltip, the tooltip opens the place's
 * details, and "route from here" puts the place into the routing panel's origin, "route via here"
 * another one into its via.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class PlaceDetailsTest {

	@Test
	public void tooltipOpensDetailsAndRouteFromHereFillsTheOrigin() throws Exception {
		NVBWCyclePlanner main = MainScreen.start().get();
		MdvMap map = main.getMapView();
		for (POICategory category : main.getPoiCategories()) {
			// A category is visible only if its drawing classes contain BED_AND_BIKE.
			// `onOdvTypeSelectionChanged` must follow so the new selection reaches the layers.
			category.setVisible(category.getDrawingClasses().contains("BED_AND_BIKE"));
		}
		main.onOdvTypeSelectionChanged();
		map.setCenter(1022224, 5761562);
		map.setZoomlevel(13);
		NVBWSpecialPoiSurroundingPointsLayer special = null;
		for (ILayer l : map.getLayers()) {
			if (l instanceof NVBWSpecialPoiSurroundingPointsLayer) {
				special = (NVBWSpecialPoiSurroundingPointsLayer) l;
			}
		}
		waitForPoints(special);
		// Both places are read before any tap, because the second one is used after the map has
		// moved.
		Odv hotel = special.getPoints().get(0);
		Odv other = special.getPoints().get(1);
		assertTrue(map.tap(map.toPixelX(hotel.getCoordX()), map.toPixelY(hotel.getCoordY())));
		assertEquals(hotel.getName(), map.getShownTooltip().getOdv().getName());

		map.getShownTooltip().performClick();
		OdvDetailsOverlay details = (OdvDetailsOverlay) main.getTopOverlay();
		details.findViewById(R.id.odv_as_origin_button).performClick();
		// Runs the posted UI work, so the overlay and tooltip are already gone when checked.
		ShadowLooper.idleMainLooper();

		assertNull(main.getTopOverlay());
		assertNull(map.getShownTooltip());
		// The stored origin is compared by name, while the text field must show the full name.
		assertEquals(hotel.getName(), ((Odv) GlobalDataManager.getInstance().getGlobalValue("Origin")).getName());
		EditText origin = (EditText) main.findViewById(R.id.routing_origin);
		assertTrue(origin.isShown());
		assertEquals(hotel.getFullName(), origin.getText().toString());

		// "route via here" from another place's details (the moved map asks for its points again)
		waitForPoints(special);
		// The second place's coordinates still give its tap position on the moved map.
		assertTrue(map.tap(map.toPixelX(other.getCoordX()), map.toPixelY(other.getCoordY())));
		map.getShownTooltip().performClick();
		main.getTopOverlay().findViewById(R.id.odv_as_via_button).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(main.getTopOverlay());
		assertEquals(other.getName(), ((Odv) GlobalDataManager.getInstance().getGlobalValue("Via")).getName());
		// The via label shows the place's full name after the prefix "Via: ".
		assertEquals("Via: " + other.getFullName(), ((TextView) main.findViewById(R.id.via_label)).getText().toString());
	}

	private static void waitForPoints(NVBWSpecialPoiSurroundingPointsLayer layer) throws InterruptedException {
		// Waits at most about 10 s and returns silently on timeout, so a missing point shows up
		// later as a failed tap or index.
		for (int i = 0; i < 100 && layer.getPoints().size() < 3; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
	}
}
