/*
 * Holds a region's three strings, with _id settable but not readable. Equality and hash use only
 * id.
 */
package com.ixvatro.efa.basic.outdooractive;

import java.io.Serializable;

/** A region of the OutdoorActive proxy (_id, id, title). Equal by id, as {@link Category} is. */
public class Region implements Serializable {
	private String _id;
	private String id;
	private String title;

	public void set_Id(String _id) {
		this._id = _id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public boolean equals(Object o) {
		// Through String.valueOf a null id compares and hashes like the text "null", so regions
		// without an id all match one another.
		return o instanceof Region && String.valueOf(id).equals(String.valueOf(((Region) o).id));
	}

	@Override
	public int hashCode() {
		return String.valueOf(id).hashCode();
	}
}
