/*
 * Parses the tile grid from a settings text, either given up front or fetched by startLoading on a
 * background thread. It then converts between map coordinates, tile indices and screen pixels for
 * any zoom level. isLoaded turns true only once a resolutions list has been found; until then
 * every zoom level uses resolution 1. The onLoaded callback runs on the loading thread after a
 * successful fetch.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tile grid of a map layer, read from the layer's config file (a JavaScript settings file the
 * tile server serves), e.g.
 * <pre>
 * var mdvMapSettings = {
 *   tileSize: 256,
 *   originX: 0, originY: 0,              // map coordinates of the grid's top left corner
 *   resolutions: [4096, 2048, ..., 0.5]  // map units per tile pixel, one per zoom level
 * };
 * </pre>
 * Map coordinates are those of AppConfig.Map_Name (x east, y south). Tile (column, row) of zoom z
 * covers x from originX + column * tileSize * resolution[z] on; its key is "z/column/row".
 */
public class MapConfiguration {

	/**
	 * Matches a key, a colon or equals sign, and then a bracketed list or a number. For example,
	 * tileSize: 256 gives the key tileSize and the value 256, and resolutions: [4, 2] gives
	 * resolutions and [4, 2].
	 */
	private static final Pattern ENTRY = Pattern.compile("(\\w+)\\s*[:=]\\s*(\\[[^\\]]*\\]|[-+0-9.eE]+)");

	private final String configUrl;
	private float tileScaleFactor = 1.0f;
	private int tileSize = 256;
	private double originX = 0;
	private double originY = 0;
	private double[] resolutions = new double[0];
	private volatile boolean loaded = false;
	private volatile Runnable onLoaded;

	/**
	 * @param content the config file's text when it is at hand already, else null: then
	 *                startLoading fetches it from configUrl.
	 */
	public MapConfiguration(String configUrl, String content) {
		this.configUrl = configUrl;
		// A value that Double.parseDouble rejects throws NumberFormatException out of the
		// constructor; in startLoading the same failure is only logged.
		if (content != null) {
			parse(content);
		}
	}

	/**
	 * Fetches the config file in the background; the layers draw once it is loaded.
	 */
	public void startLoading(Context context) {
		if (loaded || configUrl == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(configUrl).openStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
					in.close();
					parse(out.toString("UTF-8"));
					// The volatile field is read once, so the test and the call use the same
					// listener. Nothing runs when no resolutions were found.
					Runnable listener = onLoaded;
					if (loaded && listener != null) {
						listener.run();
					}
				} catch (Exception e) {
					Log.e("MapConfiguration", "Loading " + configUrl + " failed: " + e);
				}
			}
		}).start();
	}

	private void parse(String content) {
		Matcher m = ENTRY.matcher(content);
		// Keys not handled here are ignored, and a key given twice keeps its last value.
		while (m.find()) {
			String key = m.group(1);
			String value = m.group(2);
			if ("tileSize".equals(key)) {
				tileSize = (int) Double.parseDouble(value);
			} else if ("originX".equals(key)) {
				originX = Double.parseDouble(value);
			} else if ("originY".equals(key)) {
				originY = Double.parseDouble(value);
			} else if ("resolutions".equals(key)) {
				// The brackets are stripped before splitting, so [4096, 2048] becomes 4096.0 and
				// 2048.0.
				String[] parts = value.substring(1, value.length() - 1).split(",");
				double[] r = new double[parts.length];
				for (int i = 0; i < parts.length; i++) {
					r[i] = Double.parseDouble(parts[i].trim());
				}
				resolutions = r;
			}
		}
		// Only a non-empty resolutions list counts as loaded; tileSize and the origin keep their
		// defaults if they are absent.
		loaded = resolutions.length > 0;
	}

	/**
	 * Run on the loading thread once startLoading has fetched the grid.
	 */
	public void setOnLoaded(Runnable onLoaded) {
		this.onLoaded = onLoaded;
	}

	public String getConfigUrl() {
		return configUrl;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public int getNumberOfZoomlevels() {
		return resolutions.length;
	}

	/**
	 * Tiles are drawn scaled by this factor (2 on high-density screens).
	 */
	public void setTileScaleFactor(float tileScaleFactor) {
		this.tileScaleFactor = tileScaleFactor;
	}

	public int getTileSize() {
		return tileSize;
	}

	/**
	 * Map units per tile pixel at the zoom level (clamped to the known levels; 1 before loading).
	 */
	public double getResolution(int zoomlevel) {
		if (resolutions.length == 0) {
			return 1;
		}
		// Zoom levels outside the list use the nearest end: with 3 resolutions, level 5 uses index
		// 2 and level -1 uses index 0.
		return resolutions[Math.max(0, Math.min(resolutions.length - 1, zoomlevel))];
	}

	/**
	 * Screen pixels per map unit at the zoom level.
	 */
	public double getFactor(int zoomlevel) {
		// Example: a scale factor of 2 and a resolution of 0.5 map units per tile pixel give 4
		// screen pixels per map unit.
		return tileScaleFactor / getResolution(zoomlevel);
	}

	/**
	 * Size of one tile in map units.
	 */
	public double getTileSpan(int zoomlevel) {
		return tileSize * getResolution(zoomlevel);
	}

	/**
	 * Size of one tile on the screen in pixels.
	 */
	public int getTilePixelSize() {
		// Example: 256-pixel tiles at scale 2 are drawn 512 pixels wide.
		return Math.round(tileSize * tileScaleFactor);
	}

	public int getTileColumn(double x, int zoomlevel) {
		// Uses floor, not a cast, so points left of the origin get negative columns: with a span
		// of 512 and origin 0, x 1000 is column 1 and x -1 is column -1.
		return (int) Math.floor((x - originX) / getTileSpan(zoomlevel));
	}

	public int getTileRow(double y, int zoomlevel) {
		return (int) Math.floor((y - originY) / getTileSpan(zoomlevel));
	}

	/**
	 * Map coordinates of the top left corner of a tile.
	 */
	public double getTileX(int column, int zoomlevel) {
		return originX + column * getTileSpan(zoomlevel);
	}

	public double getTileY(int row, int zoomlevel) {
		return originY + row * getTileSpan(zoomlevel);
	}

	public static String getTileKey(int zoomlevel, int column, int row) {
		return zoomlevel + "/" + column + "/" + row;
	}

	/**
	 * Key of the tile holding the point (x, y) at the zoom level.
	 */
	public String getTileKeyAt(double x, double y, int zoomlevel) {
		return getTileKey(zoomlevel, getTileColumn(x, zoomlevel), getTileRow(y, zoomlevel));
	}
}
