/*
 * Checks tilesForRoute on a grid with one level of resolution 1, where a tile covers 256 by 256
 * units and a point's tile is its coordinates divided by 256.
 */
package com.ixvatro.common.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.tiles.TileDownloader;
import com.ixvatro.efa.basic.RoutePoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The tiles kept for a saved route: those of its points and of the lines between them. */
public class TileDownloaderTest {

	@Test
	public void routeTilesCoverTheLinesBetweenThePoints() {
		MapConfiguration config = new MapConfiguration(null, "tileSize: 256, originX: 0, originY: 0, resolutions: [1]");
		List<RoutePoint> route = Arrays.asList(new RoutePoint(10, 10), new RoutePoint(600, 10),
				new RoutePoint(610, 300));
		// (10, 10) lies in tile 0/0 and (600, 10) in tile 2/0. The line between them passes
		// through 1/0, and the line up to (610, 300) enters 2/1. Copying into a list also checks
		// the order, and a null route gives no tiles.
		assertEquals(new ArrayList<String>(Arrays.asList("0/0/0", "0/1/0", "0/2/0", "0/2/1")),
				new ArrayList<String>(TileDownloader.tilesForRoute(route, config, 0)));
		assertTrue(TileDownloader.tilesForRoute(null, config, 0).isEmpty());
	}
}
