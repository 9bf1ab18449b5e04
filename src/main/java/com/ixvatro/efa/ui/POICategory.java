/*
 * Serializable holder for one category of map points. The drawingClasses list is created empty and
 * is final, so callers add draw classes to the returned list itself.
 */
package com.ixvatro.efa.ui;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A group of map points the user can show or hide: its name, its place in the list, whether it is
 * shown, and the draw classes of the points it stands for.
 */
public class POICategory implements Serializable {
	private String name;
	private int index;
	private boolean visible;
	private final ArrayList<String> drawingClasses = new ArrayList<String>();

	public ArrayList<String> getDrawingClasses() {
		return drawingClasses;
	}

	public String getName() {
		return name;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
