/*
 * Link element value holder, with both fields public and possibly null.
 */
package com.ixvatro.common.gpx.basic;

import java.io.Serializable;

/**
 * GPX &lt;link&gt;: the href and its text.
 */
public class GPXLink implements Serializable {
	public String url;
	public String text;
}
