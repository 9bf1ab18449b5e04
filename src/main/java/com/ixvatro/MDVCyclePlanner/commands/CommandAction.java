/*
 * String constants naming the commands the planner can trigger, such as loading tours, saving,
 * sharing or deleting GPX tracks and trips, routing from, to or via an ODV, showing views and
 * dialogs, and switching HERMES on or off. An implementing class or a static import reads them as
 * plain strings. Any field of an interface is public, static and final, so the modifiers written
 * on each line change nothing. Each value here is unique. If two constants shared a value, code
 * matching on the string could not tell those two actions apart.
 */
package com.ixvatro.MDVCyclePlanner.commands;

public interface CommandAction {
	
	public final static String LOAD_TOUR = "LOAD_TOUR";
	public final static String NEW_REPORT = "NEW_REPORT";
	public final static String SAVE_GPX_TRACK = "SAVE_GPX_TRACK";
	public final static String LOAD_PERSISTENT_GPX_TRACK = "LOAD_PERSISTENT_GPX_TRACK";
	public final static String DELETE_GPX_TRACK = "DELETE_GPX_TRACK";
	/**
	 * The value is "SHARE_GPX", not the constant's own name, so any stored or compared raw string
	 * must use that shorter form.
	 */
	public final static String SHARE_GPX_TRACK = "SHARE_GPX";
	public final static String ROUTE_FROM_ODV = "ROUTE_FROM_ODV";
	public final static String ROUTE_TO_ODV = "ROUTE_TO_ODV";
	public final static String ROUTE_VIA_ODV = "ROUTE_VIA_ODV";
	public final static String TRIP_SELECTED = "TRIP_SELECTED";
	public final static String SAVE_TRIP = "SAVE_TRIP";
	public final static String SHARE_TRIP = "SHARE_TRIP";
	public final static String LOAD_PERSISTENT_TRIP = "LOAD_PERSISTENT_TRIP";
	public final static String DELETE_TRIP = "DELETE_TRIP";
	public final static String ELEVATION_PROFILE_CLICKED = "ELEVATION_PROFILE_CLICKED";
	public final static String TRIP_EVENT_SELECTED = "TRIP_EVENT_SELECTED";
	public final static String HIDE_ELEVATION_PROFILE_OVERLAY = "HIDE_ELEVATION_PROFILE_OVERLAY";
	public final static String DOWNLOAD_AND_SHARE_GPX_TRACK = "DOWNLOAD_AND_SHARE_GPX_TRACK";
	public final static String SEARCH_TRIPS = "SEARCH_TRIPS";
	public final static String SHOW_TRIP_ON_MAP = "SHOW_TRIP_ON_MAP";
	public final static String SHOW_GPX_TRACK_ON_MAP = "SHOW_GPX_TRACK_ON_MAP";
	public final static String SHOW_HELP = "SHOW_HELP";
	public final static String SHOW_PREFERENCES = "SHOW_PREFERENCES";
	public final static String SHOW_ADVANCED_ROUTING_SETTINGS = "SHOW_ADVANCED_ROUTING_SETTINGS";
	public final static String SEND_FEEDBACK = "SEND_FEEDBACK";
	public final static String PURCHASE_TICKET = "PURCHASE_TICKET";
	public final static String SHOW_TICKETLIST = "SHOW_TICKETLIST";
	public final static String SHOW_BOOK_VEHICLE_VIEW = "SHOW_BOOK_VEHICLE_VIEW";
	public final static String SHOW_BOOK_VEHICLE_LOGINVIEW = "SHOW_BOOK_VEHICLE_LOGINVIEW";
	public final static String SHOW_BOOK_VEHICLE_COMPLETEDVIEW = "SHOW_BOOK_VEHICLE_COMPLETEDVIEW";
	/**
	 * A separate key from SHOW_BOOK_VEHICLE_COMPLETEDVIEW, so a handler can tell whether the
	 * completed view was reached from a trip.
	 */
	public final static String SHOW_BOOK_VEHICLE_COMPLETEDVIEW_FROM_TRIP = "SHOW_BOOK_VEHICLE_COMPLETEDVIEW_FROM_TRIP";
	public final static String SHOW_BOOK_VEHICLE_CONFIRMATIONVIEW = "SHOW_BOOK_VEHICLE_CONFIRMATIONVIEW";
	public final static String SHOW_DATE_TIME_DIALOG = "SHOW_DATE_TIME_DIALOG";
	public final static String SAVE_THEMED_ROUTE = "SAVE_THEMED_ROUTE";
	public final static String RESET_MAP = "RESET_MAP";
	public final static String CHANGE_HOMEREGION = "CHANGE_HOMEREGION";
	public final static String RELOAD_HOMEREGION = "RELOAD_HOMEREGION";
	public final static String CHANGE_ORIGIN = "CHANGE_ORIGIN";
	public final static String CHANGE_DESTINATION = "CHANGE_DESTINATION";
	public final static String CHANGE_VIA = "CHANGE_VIA";
	public final static String REMOVE_VIA = "REMOVE_VIA";
	/**
	 * "static final" written in the other order means the same as "final static" above.
	 */
	public static final String ACTIVATE_HERMES = "ACTIVATE_HERMES";
	public static final String DEACTIVATE_HERMES = "DEACTIVATE_HERMES";
}
