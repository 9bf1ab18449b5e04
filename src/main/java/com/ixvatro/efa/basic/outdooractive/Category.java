package com.ixvatro.efa.basic.outdooractive;

import java.io.Serializable;

/** A tour category of the OutdoorActive proxy (_id, id, name). */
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
}
