package com.ixvatro.common.ui.views.tripevent;

/**
 * How trip-event rows show their times (AppConfig.TripEvents_TimeDisplayType); this one is the
 * standard display.
 */
public class TripEventTimeView {
}
