/*
 * Two causes for a tariff update, passed to UpdateListener.
 */
package de.norlalin.htd.android.lib.update;

/**
 * Why a tariff update ran: the app's start or a change of region.
 */
public enum UpdateTrigger {
    APP_START,
    REGION_CHANGED
}
