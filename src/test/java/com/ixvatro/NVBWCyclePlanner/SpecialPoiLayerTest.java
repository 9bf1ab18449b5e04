/*
 * Builds the special layer outside the main screen. It starts ReplacementServer, sets the app
 * config and context as the splash does, and polls a MapConfiguration until it is loaded. It then
 * sizes the layer and updates its viewport. Points arrive on another thread, so the test polls
 * `getPoints`, waits a further 300 ms and iterates over a copy.
 */
package com.ixvatro.NVBWCyclePlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.testing.ShadowSaxXml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import replacement.ReplacementServer;

/**
 * The map's Bed&Bike layer: the coord request around the map centre (to the journey planner the
 * layer names) brings the hotels of the viewport, shown as Bed&Bike places; cycle hire stays off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class SpecialPoiLayerTest {

	@Test
	public void bedAndBikePlacesOfTheViewportComeFromTheCoordRequest() throws Exception {
		ReplacementServer.start();
		// Config and context are set before the map configuration starts loading.
		AppConfig.init(new NVBWCyclePlannerConfig());
		// as the splash does at start
		GlobalDataManager.getInstance().setContext(RuntimeEnvironment.getApplication());
		MapConfiguration config = new MapConfiguration("https://www.routing-portal.example/tiles/mdvMapSettings_RRP_App.js", null);
		config.startLoading(RuntimeEnvironment.getApplication());
		// Polls for at most about 10 s and does not fail if loading is still unfinished.
		for (int i = 0; i < 100 && !config.isLoaded(); i++) {
			Thread.sleep(100);
		}
		NVBWSpecialPoiSurroundingPointsLayer layer = new NVBWSpecialPoiSurroundingPointsLayer(
				RuntimeEnvironment.getApplication(), config, R.style.TooltipView);
		// The layer is made visible before the viewport update, which is what asks for points.
		layer.setVisibility(true, false);
		// With the view size and zoom the layer derives the radius of its coord request.
		layer.setSize(400, 400);
		// Stuttgart main station at zoom 13: about 7.6 km around it
		layer.updateViewport(new Odv(1022224, 5761562), 13);
		List<Odv> points = layer.getPoints();
		for (int i = 0; i < 100 && points.size() < 3; i++) {
			Thread.sleep(100);
		}
		// The extra wait lets points arriving after the third be counted, so that the exact count
		// of 3 below is meaningful.
		Thread.sleep(300);
		List<String> names = new ArrayList<String>();
		// Iterates a copy, since the layer's thread may still be adding to the live list.
		for (Odv point : new ArrayList<Odv>(points)) {
			names.add(point.getName());
			assertEquals("PoiBedAndBike", point.getAttributes().get("POI_DRAW_CLASS"));
		}
		assertEquals(3, names.size());
		assertTrue(names.contains("Hotel am Schlossgarten"));
		// Esslingen (15 km) lies outside the viewport's radius
		assertTrue(!names.contains("Radlerhof Esslingen"));
	}
}
