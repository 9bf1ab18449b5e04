package com.ixvatro.efa.ui.views.departure;

/**
 * App hook for the departure rows (AppConfig.DepartureView_Customizer, null by default). The
 * app has no departure view that asks it for anything yet.
 */
public abstract class DepartureViewCustomizer {
}
