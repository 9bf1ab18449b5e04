/*
 * Loads four layer config files from the ReplacementServer, started once for the class, and asks
 * each grid for the tile key at one map point. It then turns that key into a URL with
 * MdvTileStorageFormatter and fetches the tile. Each array row pairs a config file with its tile
 * folder: the config decides the key and the folder decides where the formatter looks. The base
 * layer's tile must be opaque, each overlay's must let it through, and a tile filed under the
 * wrong folders must be missing.
 */
package com.ixvatro.common.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.tiles.MdvTileStorageFormatter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import replacement.ReplacementServer;

/**
 * The main map's layers come from the tile server (here the replacement server): each layer's
 * config file gives the grid, and the tiles lie where the grid and the storage format put them.
 */
@RunWith(RobolectricTestRunner.class)
public class MapLayerServerTest {

	private static final String TILES = "https://www.routing-portal.example/tiles/";

	@BeforeClass
	public static void startServer() throws Exception {
		ReplacementServer.start();
	}

	@Test
	public void layerConfigsLoadAndTheirTilesAreServed() throws Exception {
		// the base layer, the top layer and the two cycle-route overlays of NVBWCyclePlanner
		String[][] layers = {{"mdvMapSettings_RRP_App.js", "osm/"}, {"mdvMapSettings_TOP_MRCV.js", "top/"},
				{"mdvMapSettings_Over1_MRCV.js", "rrp1/"}, {"mdvMapSettings_Over2_MRCV.js", "rrp2/"}};
		int baseColour = 0;
		for (String[] layer : layers) {
			MapConfiguration config = new MapConfiguration(TILES + layer[0], null);
			config.startLoading(RuntimeEnvironment.getApplication());
			// Loading runs in the background, so polling up to 100 times at 100 ms gives it about
			// ten seconds before the assertion below fails with the file name.
			for (int i = 0; i < 100 && !config.isLoaded(); i++) {
				Thread.sleep(100);
			}
			assertTrue(layer[0], config.isLoaded());
			// the start point of the map (Map_InitX/Y, MRCV), at the special POI layer's zoom level
			String key = config.getTileKeyAt(1022224, 5761562, 13);
			String url = new MdvTileStorageFormatter(TILES + layer[1], 100, "png").getUrl(key);
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			assertEquals(url, 200, connection.getResponseCode());
			BufferedImage tile = ImageIO.read(connection.getInputStream());
			// The tile image must be as wide as the grid's tile size, so the config and the tile
			// set agree.
			assertEquals(config.getTileSize(), tile.getWidth());
			// The top byte of getRGB is the alpha channel. The base tile's corner pixel must be
			// fully opaque, and each overlay's corner pixel must be below 0xFF.
			if (layer[1].equals("osm/")) {
				baseColour = tile.getRGB(0, 0);
				assertEquals("the base layer is opaque", 0xFF, baseColour >>> 24);
			} else {
				assertTrue("an overlay lets the base layer through", (tile.getRGB(0, 0) >>> 24) < 0xFF);
			}
		}
		// a tile in the wrong folder is not there
		HttpURLConnection wrong = (HttpURLConnection) new URL(TILES + "osm/13/0/0/4354_3076.png").openConnection();
		// With folders of 100 per axis, tile x 4354, y 3076 belongs under 43/30, so the same file
		// name under 0/0 gives a 404.
		assertEquals(404, wrong.getResponseCode());
	}
}
