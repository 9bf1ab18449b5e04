/*
 * Keeps the map tiles that cover the viewport at the current zoom level and draws each one scaled
 * to its place on the canvas. updateViewport stores the centre and zoom. draw works out the tile
 * columns and rows under the screen and looks up each key, first in memory, then among the saved
 * tiles, and otherwise asks the downloader. The downloader's callbacks either put the decoded
 * bitmap into memory or mark the key failed, and then ask for a redraw. The memory cache and the
 * pending and failed sets are shared by these paths under the lock on tiles.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.MdvMap;
import com.ixvatro.common.map.tiles.MdvTileStorageFormatter;
import com.ixvatro.common.map.tiles.TileDownloader;
import com.ixvatro.common.map.tiles.TileRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.LinkedCache;
import com.ixvatro.efa.basic.Odv;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A layer of map tiles from a tile server (its grid from the MapConfiguration, its files in the
 * MdvTileStorageFormatter layout under baseUrl). The tiles of the viewport are fetched as they
 * come into view and kept for a while; a layer that is not transparent fills the space of
 * missing tiles with the background colour.
 */
public class TiledLayer extends RotatableLayer implements IHttpListener {

	/**
	 * Passed to the storage formatter, which groups tiles into folders of 100 columns by 100 rows.
	 */
	private static final int TILES_PER_FOLDER = 100;
	/**
	 * Upper bound on the decoded tiles held in memory; also the map's initial capacity.
	 */
	private static final int CACHED_TILES = 96;

	private final MdvMap mapView;
	private final String mapType;
	private final boolean transparent;
	private final TileDownloader downloader;
	/** The tiles kept for saved trips (CycleTileManager), shown without the network. */
	private final LinkedCache savedTiles;
	/**
	 * The map is access-ordered (third argument true), so get moves a tile to the end.
	 * removeEldestEntry drops the least recently used tile once a put makes the size 97.
	 */
	private final Map<String, Bitmap> tiles = new LinkedHashMap<String, Bitmap>(CACHED_TILES, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > CACHED_TILES;
		}
	};
	/**
	 * Keys requested but not yet answered, so draw never queues the same tile twice while it is on
	 * its way.
	 */
	private final Set<String> pending = new HashSet<String>();
	/**
	 * Keys whose download was aborted or did not decode; draw skips them until onNewMapConfig
	 * clears the set.
	 */
	private final Set<String> failed = new HashSet<String>();
	private Odv center = new Odv(-1, -1);
	private int zoomlevel = 0;

	public TiledLayer(Context context, MdvMap mapView, MapConfiguration config, String baseUrl, String extension,
			boolean transparent, String mapType, boolean visible) {
		super(config);
		this.mapView = mapView;
		this.mapType = mapType;
		this.transparent = transparent;
		downloader = new TileDownloader(this, new MdvTileStorageFormatter(baseUrl, TILES_PER_FOLDER, extension));
		// May be null; draw checks for that before looking up saved tiles.
		savedTiles = ExternalStorageManager.createCache(mapType, true);
		setVisible(visible);
	}

	public String getMapType() {
		return mapType;
	}

	@Override
	public void setMapView(MdvMap mapView) {
	}

	@Override
	public void updateViewport(Odv center, int zoomlevel) {
		this.center = center;
		this.zoomlevel = zoomlevel;
		setNeedsRepaint();
	}

	@Override
	public void setMoving(boolean moving) {
	}

	@Override
	public boolean onTap(int x, int y) {
		return false;
	}

	@Override
	void onNewMapConfig() {
		// Clears under the same lock that draw and the callbacks use, so tiles of the old grid are
		// neither drawn nor kept as pending or failed.
		synchronized (tiles) {
			tiles.clear();
			pending.clear();
			failed.clear();
		}
	}

	@Override
	public Odv getCenter() {
		return center;
	}

	@Override
	public int getWidth() {
		return viewScreenWidth;
	}

	@Override
	public int getHeight() {
		return viewScreenHeight;
	}

	@Override
	protected double getFactorX() {
		return config.getFactor(zoomlevel);
	}

	@Override
	protected double getFactorY() {
		// Same scale on both axes, so a tile spans the same world distance horizontally and
		// vertically.
		return getFactorX();
	}

	@Override
	public void draw(Canvas canvas) {
		if (!transparent) {
			canvas.drawColor(AppConfig.getInstance().Map_TiledLayer_BackgroundColor);
		}
		if (!config.isLoaded()) {
			// the grid is still on its way: look again shortly
			mapView.postInvalidateDelayed(250);
			return;
		}
		int z = zoomlevel;
		// Tile range from the world coordinates of the screen's left/top and right/bottom edges.
		// Both ends are inclusive, so a partly visible tile at each edge is drawn.
		int firstColumn = config.getTileColumn(toWorldX(0), z);
		int lastColumn = config.getTileColumn(toWorldX(getWidth()), z);
		int firstRow = config.getTileRow(toWorldY(0), z);
		int lastRow = config.getTileRow(toWorldY(getHeight()), z);
		double span = config.getTileSpan(z);
		for (int column = firstColumn; column <= lastColumn; column++) {
			for (int row = firstRow; row <= lastRow; row++) {
				String key = MapConfiguration.getTileKey(z, column, row);
				Bitmap tile;
				synchronized (tiles) {
					tile = tiles.get(key);
					// A saved tile is decoded from its file once and then kept in the memory
					// cache, so the next frame finds it there.
					if (tile == null && savedTiles != null && savedTiles.inCache(key)) {
						tile = BitmapFactory.decodeFile(savedTiles.file(key).getPath());
						tiles.put(key, tile);
					}
					// The priority request puts tiles of the current view ahead of queued ones.
					// pending is set inside the lock, so a callback for this key cannot remove it
					// before it is added.
					if (tile == null && !pending.contains(key) && !failed.contains(key)) {
						pending.add(key);
						downloader.requestTile(key, true);
					}
				}
				if (tile != null) {
					double x = config.getTileX(column, z);
					double y = config.getTileY(row, z);
					// Stretches the bitmap over the tile's world extent from x to x + span,
					// converted to pixels, so tiles meet edge to edge at any scale.
					canvas.drawBitmap(tile, null, new Rect(toPixelX(x), toPixelY(y), toPixelX(x + span),
							toPixelY(y + span)), null);
				}
			}
		}
		// Reached only after drawing; the early return above leaves the repaint flag set.
		setNeedsRepaint(false);
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		TileRequest tileRequest = (TileRequest) request;
		// Decoding runs outside the lock so a slow image does not hold up draw. A null result
		// marks the key failed instead of requesting it again.
		Bitmap tile = BitmapFactory.decodeStream(tileRequest.getInputStream());
		synchronized (tiles) {
			pending.remove(tileRequest.getKey());
			if (tile != null) {
				tiles.put(tileRequest.getKey(), tile);
			} else {
				failed.add(tileRequest.getKey());
			}
		}
		setNeedsRepaint();
		// postInvalidate asks the map view for a redraw and may be called from any thread.
		mapView.postInvalidate();
	}

	@Override
	public void onAborted(HttpRequest request) {
		// An aborted tile counts as failed and is not requested again until the map configuration
		// changes; no redraw follows.
		synchronized (tiles) {
			pending.remove(((TileRequest) request).getKey());
			failed.add(((TileRequest) request).getKey());
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}
}
