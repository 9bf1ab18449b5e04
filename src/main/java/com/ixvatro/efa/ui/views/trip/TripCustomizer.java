package com.ixvatro.efa.ui.views.trip;

/**
 * App hook for trips as a whole (AppConfig.Trips_Customizer). The default changes nothing; no
 * part of the app asks it for anything yet.
 */
public class TripCustomizer {
}
