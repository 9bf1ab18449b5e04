/*
 * A plain serializable holder of a link's label, type and url. Each field stays null until its
 * setter runs, and no value is checked.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;

/** A link given with a point or a note: label, type and URL. */
public class Link implements Serializable {
	private String label;
	private String type;
	private String url;

	public String getLabel() {
		return label;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
