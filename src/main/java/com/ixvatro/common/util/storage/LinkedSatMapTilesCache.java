/*
 * Names a LinkedCache over the given directory and adds no behaviour of its own.
 */
package com.ixvatro.common.util.storage;

import java.io.File;

/**
 * The satellite map tiles kept for saved routes.
 */
public class LinkedSatMapTilesCache extends LinkedCache {

	public LinkedSatMapTilesCache(File dir) {
		super(dir);
	}
}
