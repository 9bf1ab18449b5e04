/*
 * One lazily created instance holds three maps keyed by id. The getters are plain map lookups and
 * return null for an id that is not present.
 */
package com.ixvatro.offline.data;

import java.util.HashMap;

/** The offline timetable's stops, places and lines by id (empty until a timetable is loaded). */
public class DataManager {
	private static DataManager instance;

	private final HashMap<Integer, Stop> stops = new HashMap<Integer, Stop>();
	private final HashMap<Integer, Place> places = new HashMap<Integer, Place>();
	private final HashMap<Long, Line> lines = new HashMap<Long, Line>();

	/**
	 * synchronized, so two threads cannot create two instances.
	 */
	public static synchronized DataManager getInstance() {
		if (instance == null)
			instance = new DataManager();
		return instance;
	}

	public Stop getStop(int id) {
		return stops.get(id);
	}

	public Place getPlace(int id) {
		return places.get(id);
	}

	public Line getLine(long id) {
		return lines.get(id);
	}
}
