/*
 * Contract for recording screen pushes, pops and resets of a navigation history.
 */
package de.norlalin.htd.android.lib.analytics.navigation;

import android.app.Activity;

public interface NavigationTracker {
    void pop(Activity activity);

    void push(Activity activity, String screenName);

    void clear();
}
