package com.ixvatro.common.util.storage;

import android.os.Environment;

import com.ixvatro.common.util.ImageHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * The caches the app keeps on external storage, under Android/data/&lt;package&gt;; one
 * registered cache per class.
 */
public class ExternalStorageManager {

	private static ExternalStorageManager instance;
	private final ArrayList<LinkedCache> caches = new ArrayList<LinkedCache>();

	public static synchronized ExternalStorageManager getInstance() {
		if (instance == null)
			instance = new ExternalStorageManager();
		return instance;
	}

	/**
	 * A new cache of the given kind: "map", "sat" or "hyb" map tiles; persistent ones lie under
	 * files/, the others under cache/. Null for an unknown kind.
	 */
	public static LinkedCache createCache(String type, boolean persistent) {
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + ImageHelper.PACKAGE
				+ (persistent ? "/files/" : "/cache/") + type);
		if ("map".equals(type))
			return new LinkedMapTilesCache(dir);
		if ("sat".equals(type))
			return new LinkedSatMapTilesCache(dir);
		if ("hyb".equals(type))
			return new LinkedHybridMapTilesCache(dir);
		return null;
	}

	public synchronized LinkedCache getCache(Class<? extends LinkedCache> cacheClass) {
		for (LinkedCache cache : caches)
			if (cache.getClass() == cacheClass)
				return cache;
		return null;
	}

	public synchronized void registerCache(LinkedCache cache) {
		caches.add(cache);
	}
}
