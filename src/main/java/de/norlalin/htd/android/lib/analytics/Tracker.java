/*
 * Contract for an analytics sink that receives init, events and errors, each with or without
 * navigation stack parameters that may be null.
 */
package de.norlalin.htd.android.lib.analytics;

import android.content.Context;
import android.support.annotation.Nullable;

import de.norlalin.htd.android.lib.analytics.params.NavigationStackParams;

public interface Tracker {
    void init(Context context);
    void trackEvent(String eventType);
    void trackEvent(String eventType, @Nullable NavigationStackParams parameters);
    void trackError(String message);
    void trackError(String message, @Nullable NavigationStackParams parameters);
}
