/*
 * Carries the tile key along with the HTTP GET, so the listener can tell which tile a response or
 * abort belongs to.
 */
package com.ixvatro.common.map.tiles;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.IHttpListener;

/**
 * The download of one map tile; the listener reads the image from getInputStream().
 */
public class TileRequest extends HttpGetRequest {

	private final String key;

	public TileRequest(String key, String url, IHttpListener listener) {
		super(url, listener);
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
