/*
 * LinkedMapTilesCache counts, per tile, the routes linked to it. A tile written for one route and
 * linked to a second survives the first route's removal and is gone only after the last.
 */
package com.ixvatro.common.util.storage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

public class LinkedCacheTest {

    @Test
    public void aTileStaysUntilItsLastRouteLetsGo() throws Exception {
        File dir = Files.createTempDirectory("tiles").toFile();
        LinkedCache cache = new LinkedMapTilesCache(dir);
        cache.writeFile("route1", "12/34/56", new byte[] {1, 2, 3});
        assertTrue(cache.inCache("12/34/56"));
        cache.increaseLinkCount("route2", Collections.singleton("12/34/56"));

        cache.removeFile("route1", "12/34/56");
        // A new cache on the same directory still finds the tile, so the links are kept in the
        // directory and not only in the object.
        assertTrue(new LinkedMapTilesCache(dir).inCache("12/34/56"));
        cache.removeFile("route2", "12/34/56");
        assertFalse(cache.inCache("12/34/56"));
    }
}
