/*
 * Plain record whose public fields are written and read directly, without checks.
 */
package com.ixvatro.offline.data;

/** A stop of the offline timetable: id, name, place and its map coordinates. */
public class Stop {
	public int id;
	public String name;
	public int placeId;
	public double realX;
	public double realY;
}
