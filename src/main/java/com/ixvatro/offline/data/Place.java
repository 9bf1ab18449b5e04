/*
 * Plain record with only a public name field.
 */
package com.ixvatro.offline.data;

/** A place (town) of the offline timetable. */
public class Place {
	public String name;
}
