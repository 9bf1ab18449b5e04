/*
 * Turns a tile key into its URL by splitting the key and dividing column and row by the folder
 * size.
 */
package com.ixvatro.common.map.tiles;

/**
 * The tile server's storage format: tiles of a zoom level are kept in folders of
 * tilesPerFolder x tilesPerFolder tiles, so that no folder grows too large:
 * baseUrl + zoom/(column / tilesPerFolder)/(row / tilesPerFolder)/column_row.extension
 * e.g. key "5/123/4567" with 100 per folder gives 5/1/45/123_4567.png.
 */
public class MdvTileStorageFormatter implements ITiletStorageFormatter {

	private final String baseUrl;
	private final int tilesPerFolder;
	private final String extension;

	public MdvTileStorageFormatter(String baseUrl, int tilesPerFolder, String extension) {
		// Appends a slash only when one is missing, so baseUrl and the zoom folder are never run
		// together; null stays null.
		this.baseUrl = baseUrl == null || baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
		this.tilesPerFolder = tilesPerFolder;
		this.extension = extension;
	}

	@Override
	public String getUrl(String key) {
		// Expects at least three parts with a numeric column and row; anything else throws.
		String[] parts = key.split("/");
		int column = Integer.parseInt(parts[1]);
		int row = Integer.parseInt(parts[2]);
		// floorDiv rounds towards negative infinity, so column -5 with 100 per folder lands in
		// folder -1, not 0 as plain division would give.
		return baseUrl + parts[0] + "/" + Math.floorDiv(column, tilesPerFolder) + "/"
				+ Math.floorDiv(row, tilesPerFolder) + "/" + column + "_" + row + "." + extension;
	}
}
