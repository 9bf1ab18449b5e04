/*
 * Exercises the map settings dialog, which `openSettingsAtStuttgart` opens after centring the map
 * at fixed coordinates and zoom 13. `click` finds a category row by its POICategory name and
 * clicks a freshly built view of it. `layer` finds a tiled layer by map type; both helpers throw
 * AssertionError instead of returning null. Points for a category arrive asynchronously, so the
 * tests poll up to 100 times, 100 ms apart, and idle the main looper each time so posted results
 * reach the layer.
 */
package com.ixvatro.NVBWCyclePlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.ui.OdvDetailsOverlay;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MdvMap;
import com.ixvatro.common.map.layer.ILayer;
import com.ixvatro.common.map.layer.SurroundingPointsLayer;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.ui.POICategory;
import com.ixvatro.testing.MainScreen;
import com.ixvatro.testing.ShadowSaxXml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The map settings from the main screen's menu: a map type replaces the base map; a POI category
 * shows or hides its layer (cycle routes, Bed+Bike and Movelo places from the coord request, the
 * other categories' points in the map's general point layer).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class MapSettingsTest {

	@Test
	public void mapTypeAndPoiCategoriesSwitchTheLayers() throws Exception {
		NVBWCyclePlanner main = MainScreen.start().get();
		Dialog dialog = openSettingsAtStuttgart(main);

		ListView pois = (ListView) dialog.findViewById(R.id.poi_list_view);
		// Each click toggles its row. After these four clicks the "cylce_paths" layer is expected
		// visible and the "sate_cycle_paths" layer hidden.
		click(pois, I18n.get("Map.OFFICAL_CYCLE_ROUTES"));
		click(pois, I18n.get("Map.STATE_CYCLE_ROUTES"));
		click(pois, I18n.get("Map.BED_AND_BIKE"));
		click(pois, I18n.get("Map.MOVELO"));
		assertTrue(layer(main, "cylce_paths").isVisible());
		assertFalse(layer(main, "sate_cycle_paths").isVisible());

		ListView types = (ListView) dialog.findViewById(R.id.map_types_listview);
		// Row 0 of the map type list is the plain map. Clicking row 1 makes "top" the visible base
		// map and current tiled layer, and hides "map".
		assertEquals(main.getString(R.string.map_type_map), ((TextView) types.getAdapter().getView(0, null, types)).getText().toString());
		types.getAdapter().getView(1, null, types).performClick();
		assertTrue(layer(main, "top").isVisible());
		assertFalse(layer(main, "map").isVisible());
		assertEquals("top", main.getCurrentTiledLayer().getMapType());

		NVBWSpecialPoiSurroundingPointsLayer special = null;
		for (ILayer l : main.getMapView().getLayers()) {
			if (l instanceof NVBWSpecialPoiSurroundingPointsLayer) {
				special = (NVBWSpecialPoiSurroundingPointsLayer) l;
			}
		}
		// the viewport's Bed+Bike hotels and Movelo cycle hires arrive from the journey planner's coord request
		main.getMapView().updateAllLayers();
		// `updateAllLayers` asks the layers for the current viewport. The loop stops once five
		// points are there, or after about 10 s.
		for (int i = 0; i < 100 && special.getPoints().size() < 5; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		// Exactly five points are expected, two of them Movelo, which leaves three Bed+Bike.
		assertEquals(5, special.getPoints().size());
		int movelo = 0;
		for (Odv point : special.getPoints()) {
			String drawClass = point.getAttributes().get("POI_DRAW_CLASS");
			// Counts the Movelo points, while every point must have one of the two special draw
			// classes.
			movelo += drawClass.equals("PoiMovelo") ? 1 : 0;
			assertTrue(drawClass, drawClass.equals("PoiMovelo") || drawClass.equals("PoiBedAndBike"));
		}
		assertEquals(2, movelo);
	}

	@Test
	public void aCategorysPointsComeFromTheServerAndGoWhenItIsUnticked() throws Exception {
		NVBWCyclePlanner main = MainScreen.start().get();
		ListView pois = (ListView) openSettingsAtStuttgart(main).findViewById(R.id.poi_list_view);
		// Index 2 of the names array is taken as the leisure category, so the test depends on that
		// order in the resource.
		String leisure = main.getResources().getStringArray(R.array.map_poi_selection_names)[2];
		click(pois, leisure);
		SurroundingPointsLayer layer = null;
		for (ILayer l : main.getMapView().getLayers()) {
			// Compares the exact class rather than using `instanceof`, so a subclass of
			// SurroundingPointsLayer is not picked.
			if (l.getClass() == SurroundingPointsLayer.class) {
				layer = (SurroundingPointsLayer) l;
			}
		}
		for (int i = 0; i < 100 && layer.getPoints().isEmpty(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		Odv museum = layer.getPoints().get(0);
		assertEquals("Landesmuseum", museum.getName());
		MdvMap map = main.getMapView();
		// A tap at the museum's pixel position must hit its point and show a tooltip. Clicking the
		// tooltip then opens the details overlay.
		assertTrue(map.tap(map.toPixelX(museum.getCoordX()), map.toPixelY(museum.getCoordY())));
		map.getShownTooltip().performClick();
		assertTrue(main.getTopOverlay() instanceof OdvDetailsOverlay);

		click(pois, leisure);
		// Unticking the category clears its points at once, with no waiting.
		assertTrue(layer.getPoints().isEmpty());
	}

	/** The map at Stuttgart's main station, zoom 13, with the map settings from the menu. */
	private static Dialog openSettingsAtStuttgart(NVBWCyclePlanner main) {
		main.getMapView().setCenter(1022224, 5761562);
		main.getMapView().setZoomlevel(13);
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// The menu's first entry must be the map settings; the title check fails early if the menu
		// order changes.
		MenuItem settings = menu.getItem(0);
		assertEquals(main.getString(R.string.menu_map_settings), settings.getTitle().toString());
		main.onOptionsItemSelected(settings);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static void click(ListView list, String name) {
		// Clicks a view built by `getView(i, null, list)`, not one from a laid-out list, so the
		// click goes through the adapter's own row handling.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((POICategory) list.getAdapter().getItem(i)).getName())) {
				list.getAdapter().getView(i, null, list).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static TiledLayer layer(NVBWCyclePlanner main, String mapType) {
		for (ILayer l : main.getMapView().getLayers()) {
			// Returns the first tiled layer whose map type equals the given string exactly.
			if (l instanceof TiledLayer && ((TiledLayer) l).getMapType().equals(mapType)) {
				return (TiledLayer) l;
			}
		}
		throw new AssertionError("no layer " + mapType);
	}
}
