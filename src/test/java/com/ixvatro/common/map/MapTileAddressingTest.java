/*
 * Builds a MapConfiguration from inline config text, so nothing is loaded, and checks its tile
 * arithmetic. It then checks where MdvTileStorageFormatter files a tile key.
 */
package com.ixvatro.common.map;

import static org.junit.Assert.assertEquals;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.tiles.MdvTileStorageFormatter;

import org.junit.Test;

/** The tile grid read from a layer config file and where the tile server keeps each tile. */
public class MapTileAddressingTest {

	private static final String CONFIG = "var mdvMapSettings = {\n  tileSize: 256,\n"
			+ "  originX: 0, originY: 0,\n  resolutions: [1024, 512, 256]\n};";

	@Test
	public void configFileGivesTheGridAndItsTiles() {
		MapConfiguration config = new MapConfiguration("https://tiles.example/settings.js", CONFIG);
		assertEquals(3, config.getNumberOfZoomlevels());
		// zoom 2: a tile spans 256 * 256 = 65536 map units
		assertEquals("2/4/9", config.getTileKeyAt(300000, 600000, 2));
		// Tile indices are floored. Above, 300000 / 65536 = 4.58 gives 4 and 600000 / 65536 = 9.16
		// gives 9. Here -1 at zoom 0, with tiles of 256 * 1024 = 262144 units, gives -1 and not 0.
		assertEquals("0/-1/-1", config.getTileKeyAt(-1, -1, 0));
		// getTileX gives the tile's left edge in map units: 4 * 65536 = 262144.
		assertEquals(262144.0, config.getTileX(4, 2), 0);
		// A scale factor of 2 doubles both the factor (2 / resolution 256) and a tile's pixel size
		// (256 * 2 = 512).
		config.setTileScaleFactor(2f);
		assertEquals(2.0 / 256, config.getFactor(2), 1e-12);
		assertEquals(512, config.getTilePixelSize());
	}

	@Test
	public void tilesAreStoredInFoldersOfAHundredPerAxis() {
		// Each axis index is divided by 100 and floored to pick its folder: 123 and 4567 go to
		// 1/45, while -1 goes to -1 and 7 to 0. A slash is added after a base without one.
		MdvTileStorageFormatter formatter = new MdvTileStorageFormatter("https://tiles.example/osm", 100, "png");
		assertEquals("https://tiles.example/osm/5/1/45/123_4567.png", formatter.getUrl("5/123/4567"));
		assertEquals("https://tiles.example/osm/0/-1/0/-1_7.png", formatter.getUrl("0/-1/7"));
	}
}
