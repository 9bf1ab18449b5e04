/*
 * A serializable pair of mutable lists: the stops in line order and the Route geometry between
 * them. Callers fill them through the getters, which return the lists themselves.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The stops of a line in their order and the path geometry between them. */
public class LineStopSequence implements Serializable {
	private final ArrayList<Odv> stops = new ArrayList<Odv>();
	private final List<Route> routes = new ArrayList<Route>();

	public ArrayList<Odv> getStops() {
		return stops;
	}

	public List<Route> getRoutes() {
		return routes;
	}
}
