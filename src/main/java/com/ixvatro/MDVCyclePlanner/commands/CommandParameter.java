/*
 * String keys naming the parameters passed along with the commands, such as the trip, the GPX
 * track, the ODV, the elevation data or the HERMES settings.
 */
package com.ixvatro.MDVCyclePlanner.commands;

public interface CommandParameter {
	public final static String TOUR = "TOUR";
	public final static String GPX_TRACK = "GPX_TRACK";
	public final static String TYPE = "TYPE";
	public final static String PERSISTENT_GPX_TRACK = "PERSISTENT_GPX_TRACK";
	public final static String ODV = "ODV";
	public final static String TRIP = "TRIP";
	public final static String TRIP_EVENT = "TRIP_EVENT";
	public final static String ELEVATION_DATA = "ELEVATION_DATA";
	/**
	 * The constant is called HELP_TOPIC but its value is "HELP_PAGE", so raw lookups must use
	 * "HELP_PAGE".
	 */
	public static final String HELP_TOPIC = "HELP_PAGE";
	public final static String TICKET = "TICKET";
	public final static String BOOKING_DATA = "BOOKING_DATA";
	public final static String TRIP_INDIVIDUALIZER = "TRIP_INDIVIDUALIZER";
	public final static String TRIP_CATEGORY_LIST = "TRIP_CATEGORY_LIST";
	public final static String EFA_CONFIG_LIST = "EFA_CONFIG_LIST";
	public final static String SAVE_MAP_TILES = "SAVE_MAP_TILES";
	public final static String HERMES_UPDATERATE = "HERMES_UPDATERATE";
	public static final String HERMES_WARNING_ENABLED = "HERMES_WARNING_ENABLED";
}
