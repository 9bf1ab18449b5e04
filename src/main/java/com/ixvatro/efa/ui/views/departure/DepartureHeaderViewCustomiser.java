package com.ixvatro.efa.ui.views.departure;

/**
 * App hook for the header of the departure list (AppConfig.DepartureHeaderView_Customizer, null
 * by default). The app has no departure view that asks it for anything yet.
 */
public abstract class DepartureHeaderViewCustomiser {
}
