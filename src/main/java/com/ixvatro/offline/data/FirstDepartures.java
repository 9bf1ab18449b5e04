/*
 * Serves only as the container of Departure, whose public fields are set and read directly with no
 * checks.
 */
package com.ixvatro.offline.data;

/** Departures of the offline timetable. */
public class FirstDepartures {

	/** One departure: stop, line, time and the direction text. */
	public static class Departure {
		public int originStopID;
		public long lineID;
		public long departureTime;
		public String directionTowardsText;
	}
}
