/*
 * Plain record with public fields; getMot returns the mot field unchanged.
 */
package com.ixvatro.offline.data;

/** A line of the offline timetable with its means of transport. */
public class Line {
	public long id;
	public String name;
	public int mot;

	public int getMot() {
		return mot;
	}
}
