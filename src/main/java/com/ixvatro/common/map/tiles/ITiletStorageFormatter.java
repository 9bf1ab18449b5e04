/*
 * Lets TileDownloader build tile URLs without knowing the server's folder layout.
 */
package com.ixvatro.common.map.tiles;

/**
 * Maps a tile key ("zoom/column/row", see MapConfiguration) to where the tile server keeps it.
 */
public interface ITiletStorageFormatter {

	String getUrl(String key);
}
