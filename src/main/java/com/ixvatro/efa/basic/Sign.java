/*
 * Immutable pair of a sign's text and image URL, both set once by the constructor.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;

/** A signpost along a trip leg: its text and the URL of its image. */
public class Sign implements Serializable {
	private String text;
	private String url;

	public Sign(String text, String url) {
		this.text = text;
		this.url = url;
	}

	public String getText() {
		return text;
	}

	public String getUrl() {
		return url;
	}
}
