/*
 * A named product category with a description. Two categories are equal when their names are
 * equal, and the hash follows the name as well.
 */
package com.ixvatro.efa.mentzticketing.data;

import java.io.Serializable;

public class MentzTicketingProductCategory implements Serializable {
	private final String name;
	private final String description;

	public MentzTicketingProductCategory(String name, String description) {
		this.name = name;
		this.description = description;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;

		if (o != null && o instanceof MentzTicketingProductCategory) {
			MentzTicketingProductCategory other = (MentzTicketingProductCategory) o;

			result = this.getName().equals(other.getName());
		}
		return result;
	}

	@Override
	public int hashCode() {
		final int hash = 13;
		int result = hash;

		// Computes 13 * name.hashCode() + 13, so name "A" (hash 65) gives 858; a null name throws
		// NullPointerException.
		result = this.getName().hashCode() * hash + result;

		return result;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

}
