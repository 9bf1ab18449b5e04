/*
 * Names a LinkedCache over the given directory and adds no behaviour of its own.
 */
package com.ixvatro.common.util.storage;

import java.io.File;

/**
 * The hybrid map tiles kept for saved routes.
 */
public class LinkedHybridMapTilesCache extends LinkedCache {

	public LinkedHybridMapTilesCache(File dir) {
		super(dir);
	}
}
