package com.ixvatro.common.util;

/**
 * A failed request told to the user: a header and a text.
 */
public class MDVHttpRequestError {

	public final String header;
	public final String text;

	public MDVHttpRequestError(String header, String text) {
		this.header = header;
		this.text = text;
	}
}
