/*
 * Joins event, error and navigation tracking; TAG is a shared log tag.
 */
package de.norlalin.htd.android.lib.analytics;

import de.norlalin.htd.android.lib.analytics.navigation.NavigationTracker;

public interface Analytics extends Tracker, NavigationTracker {
    String TAG = Analytics.class.getSimpleName();
}
