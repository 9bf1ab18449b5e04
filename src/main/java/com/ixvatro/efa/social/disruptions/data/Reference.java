/*
 * Names what a community report points at through a type and a data string; equals and hashCode
 * compare by value, so equal references meet in sets and maps.
 */
package com.ixvatro.efa.social.disruptions.data;

import java.io.Serializable;

/** What a community report refers to: a type (Line, Stop, Note, TripInfo) and its JSON data. */
public class Reference implements Serializable {
	private String type;
	private String data;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Reference))
			return false;
		Reference other = (Reference) o;
		return (type == null ? other.type == null : type.equals(other.type))
				&& (data == null ? other.data == null : data.equals(other.data));
	}

	@Override
	public int hashCode() {
		// Mixes the same two fields as equals, so equal references hash alike; when type and data
		// are both null the result is 0.
		return (type == null ? 0 : type.hashCode()) * 31 + (data == null ? 0 : data.hashCode());
	}
}
