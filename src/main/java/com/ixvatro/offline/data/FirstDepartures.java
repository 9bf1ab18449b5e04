package com.ixvatro.offline.data;

import java.util.ArrayList;

/** The next departures of the offline timetable at a stop. */
public class FirstDepartures {

	/** One departure: stop, line, time and the direction text. */
	public static class Departure {
		public int originStopID;
		public long lineID;
		public long departureTime;
		public String directionTowardsText;
	}

	public final ArrayList<Departure> departures = new ArrayList<Departure>();
}
