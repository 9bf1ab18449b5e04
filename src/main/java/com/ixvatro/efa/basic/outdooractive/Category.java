/*
 * Holds a category's three strings, with _id settable but not readable. Equality and hash use only
 * id, so _id and name play no part in lookups.
 */
package com.ixvatro.efa.basic.outdooractive;

import java.io.Serializable;

/**
 * A tour category of the OutdoorActive proxy (_id, id, name). Equal by id, as the tour search keys
 * its selection map by category and refills it from the cache and then from the server's reply.
 */
public class Category implements Serializable {
	private String _id;
	private String id;
	private String name;

	public void set_Id(String _id) {
		this._id = _id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		// String.valueOf turns a null id into "null", so two categories without an id are equal,
		// and each also equals one whose id is the literal text "null".
		return o instanceof Category && String.valueOf(id).equals(String.valueOf(((Category) o).id));
	}

	@Override
	public int hashCode() {
		return String.valueOf(id).hashCode();
	}
}
