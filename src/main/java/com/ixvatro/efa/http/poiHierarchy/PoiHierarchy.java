/*
 * One node of a POI category tree, holding its name, its key, a shown flag and its children.
 */
package com.ixvatro.efa.http.poiHierarchy;

import java.util.ArrayList;

/**
 * A node of the POI category tree (stored as JSON by PoiManager): its name, the hierarchy key the
 * stop finder asks for, whether the user shows it, and its sub-categories.
 */
public class PoiHierarchy {
	private String name;
	private String hierarchy;
	private boolean enabled;
	/**
	 * Starts empty; the getter returns this list itself, so children are added in place.
	 */
	private ArrayList<PoiHierarchy> subHierarchies = new ArrayList<PoiHierarchy>();

	public String getName() {
		return name;
	}

	public String getHierarchy() {
		return hierarchy;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public ArrayList<PoiHierarchy> getSubHierarchies() {
		return subHierarchies;
	}
}
