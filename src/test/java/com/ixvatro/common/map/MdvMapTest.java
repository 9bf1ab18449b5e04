/*
 * Each test gets a fresh MdvMap laid out at 800 by 600 pixels on a four-level grid, centred on
 * (1000, 2000) at zoom 1. The conversions follow from the centre sitting at the view's middle
 * pixel (400, 300) and from resolution 4, so one pixel spans 4 map units on both axes. Map y grows
 * with pixel y. The last test swaps in a config fetched from the ReplacementServer and pumps the
 * main looper until the layers have been resized with its scale.
 */
package com.ixvatro.common.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.efa.basic.Odv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import replacement.ReplacementServer;

/**
 * Viewport arithmetic of the map (centre, zoom, pan), the tap on a point that opens its tooltip, and
 * the layers' new size once a fetched grid comes in.
 */
@RunWith(RobolectricTestRunner.class)
public class MdvMapTest {

	private MapConfiguration config;
	private MdvMap map;

	@Before
	public void setUp() {
		config = new MapConfiguration(null, "tileSize: 256, originX: 0, originY: 0, resolutions: [8, 4, 2, 1]");
		map = new MdvMap(RuntimeEnvironment.getApplication());
		map.setMapConfig(config);
		map.layout(0, 0, 800, 600);
		map.setCenter(1000, 2000);
		map.setZoomlevel(1); // 0.25 pixels per map unit
	}

	@Test
	public void centreZoomAndPanTransformTheViewport() {
		assertEquals(400, map.toPixelX(1000));
		assertEquals(300, map.toPixelY(2000));
		// 100 map units right of the centre lie 100 / 4 = 25 pixels right of pixel 400.
		assertEquals(425, map.toPixelX(1100));
		assertEquals(1100, map.toWorldX(425), 1e-9);

		// dragging the content right and up moves the centre left and down (y points south)
		map.pan(40, -20);
		// pan(40, -20) moves the centre by -40 * 4 = -160 in x and +20 * 4 = +80 in y, so x goes
		// from 1000 to 840 and y from 2000 to 2080.
		assertEquals(840, map.getCenterX(), 1e-9);
		assertEquals(2080, map.getCenterY(), 1e-9);

		// zooming in at a pixel keeps the map point under it there
		double under = map.toWorldX(600);
		// Before the zoom, pixel 600 shows 840 + 200 * 4 = 1640. At zoom 2 (2 units per pixel) the
		// centre must move to 1240 for 1640 to stay at pixel 600.
		map.zoomAt(600, 300, 2);
		assertEquals(2, map.getZoomlevel());
		assertEquals(600, map.toPixelX(under));

		// Zoom levels are clamped to the grid's range of 0 to 3.
		map.setZoomlevel(10);
		assertEquals(3, map.getZoomlevel());
		map.setZoomlevel(-2);
		assertEquals(0, map.getZoomlevel());
	}

	@Test
	public void tapOnAPointShowsItsTooltipWhichLeadsToTheListener() {
		final Odv[] clicked = new Odv[1];
		PointLayer layer = new PointLayer(RuntimeEnvironment.getApplication(), config, R.style.TooltipView, false) {
		};
		layer.setTooltipListener(new TooltipListener() {
			@Override
			public void onTooltipClicked(Odv odv) {
				clicked[0] = odv;
			}
		});
		map.getLayers().add(layer);
		Odv stop = new Odv(1100, 2000);
		stop.setName("Rathaus");
		layer.addPoint(stop);

		// The stop sits at pixel (425, 300), so a tap a few pixels off still hits it and opens its
		// tooltip.
		assertTrue(map.tap(430, 302));
		assertSame(stop, map.getShownTooltip().getOdv());
		map.getShownTooltip().performClick();
		assertSame(stop, clicked[0]);

		// beside every point: nothing to show, the tooltip closes
		assertFalse(map.tap(700, 500));
		assertNull(map.getShownTooltip());

		// a layer that shows the pressed position gives a tooltip for the tapped map point
		PointLayer pressed = new PointLayer(RuntimeEnvironment.getApplication(), config, R.style.TooltipView, true) {
		};
		map.getLayers().add(pressed);
		// With the fourth constructor argument true, the layer answers a tap on empty map. Pixel
		// (500, 340) is 100 and 40 pixels from the centre, which gives 1000 + 400 = 1400 and 2000
		// + 160 = 2160.
		assertTrue(map.tap(500, 340));
		assertEquals(1400, map.getShownTooltip().getOdv().getCoordX(), 1e-9);
		assertEquals(2160, map.getShownTooltip().getOdv().getCoordY(), 1e-9);
	}

	@Test
	public void layersAskAgainWithTheScaleOfAGridThatCameInLater() throws Exception {
		ReplacementServer.start();
		MapConfiguration fetched = new MapConfiguration("https://www.routing-portal.example/tiles/mdvMapSettings_Over1_MRCV.js", null);
		map.setMapConfig(fetched);
		final List<Double> scales = new ArrayList<Double>();
		map.getLayers().add(new PointLayer(RuntimeEnvironment.getApplication(), fetched, R.style.TooltipView, false) {
			@Override
			public void setSize(int width, int height) {
				super.setSize(width, height);
				scales.add(getFactorX());
			}
		});
		// Until the fetched grid has loaded, the layer is sized with a factor of 1.
		assertEquals(1, scales.get(scales.size() - 1), 1e-12);

		fetched.startLoading(RuntimeEnvironment.getApplication());
		// Polls up to 200 rounds of 25 ms. Idling the main looper each round lets work posted to
		// the main thread run, including the resize the test waits for.
		for (int i = 0; i < 200 && scales.get(scales.size() - 1) == 1; i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		// The last reported factor must be the fetched grid's factor at the map's current zoom
		// level.
		assertEquals(fetched.getFactor(map.getZoomlevel()), scales.get(scales.size() - 1), 1e-12);
	}
}
