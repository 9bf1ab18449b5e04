/*
 * Names a LinkedCache over the given directory and adds nothing to it.
 */
package com.ixvatro.common.util.storage;

import java.io.File;

/**
 * The map tiles kept for saved routes.
 */
public class LinkedMapTilesCache extends LinkedCache {

	public LinkedMapTilesCache(File dir) {
		super(dir);
	}
}
