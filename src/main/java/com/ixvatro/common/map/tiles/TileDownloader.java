/*
 * Turns tile keys into TileRequests that run on a pool of four threads shared by all downloaders,
 * and computes the set of tile keys a route crosses.
 */
package com.ixvatro.common.map.tiles;

import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.efa.basic.RoutePoint;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads tiles by key from the server the formatter names, a few at a time; the listener gets
 * each TileRequest.
 */
public class TileDownloader {

	/**
	 * Shared by every TileDownloader. The queue is unbounded, so execute never rejects a request
	 * and the pool never grows past its four core threads.
	 */
	private static final LinkedBlockingDeque<Runnable> QUEUE = new LinkedBlockingDeque<Runnable>();
	private static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, QUEUE);

	static {
		// The threads are started up front because priority requests go straight into the queue
		// with offerFirst instead of through execute, and only running workers take them from it.
		POOL.prestartAllCoreThreads();
	}

	private final IHttpListener listener;
	private final ITiletStorageFormatter formatter;

	public TileDownloader(IHttpListener listener, ITiletStorageFormatter formatter) {
		this.listener = listener;
		this.formatter = formatter;
	}

	/**
	 * Queues the download of a tile; with priority it goes before the tiles already waiting.
	 */
	public TileRequest requestTile(String key, boolean priority) {
		TileRequest request = new TileRequest(key, formatter.getUrl(key), listener);
		if (priority) {
			QUEUE.offerFirst(request);
		} else {
			POOL.execute(request);
		}
		return request;
	}

	/**
	 * Keys of the tiles a route passes through at the zoom level: the tiles of its points and of
	 * the lines between them.
	 */
	public static Set<String> tilesForRoute(List<RoutePoint> route, MapConfiguration mapConfig, int zoomlevel) {
		// The TreeSet drops duplicates, since neighbouring samples often fall in the same tile,
		// and keeps the keys sorted.
		Set<String> tiles = new TreeSet<String>();
		if (route == null) {
			return tiles;
		}
		// Each segment between consecutive points is sampled at intervals of at most half a tile
		// span.
		double step = mapConfig.getTileSpan(zoomlevel) / 2;
		RoutePoint last = null;
		for (RoutePoint p : route) {
			if (last != null) {
				// For example, points 2.5 spans apart give ceil(2.5 / 0.5) = 5 steps, so the loop
				// adds 4 points in between; the end point itself is added below.
				int steps = (int) Math.ceil(p.distanceTo(last.x, last.y) / step);
				for (int i = 1; i < steps; i++) {
					double x = last.x + (p.x - last.x) * i / steps;
					double y = last.y + (p.y - last.y) * i / steps;
					tiles.add(mapConfig.getTileKeyAt(x, y, zoomlevel));
				}
			}
			tiles.add(mapConfig.getTileKeyAt(p.x, p.y, zoomlevel));
			last = p;
		}
		return tiles;
	}
}
