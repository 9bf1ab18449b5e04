/*
 * Fans analytics calls out to fixed lists of sinks. Events and errors go to a logging tracker and
 * a no-op tracker, while navigation push, pop and clear go to a navigation stack tracker and the
 * same no-op instance. Before an event or error is forwarded, the current navigation stack text is
 * added to its parameters when they are non-null. The single instance exists only after init2 has
 * been called.
 */
package de.norlalin.htd.android.lib.analytics;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;

import de.norlalin.htd.android.lib.analytics.navigation.NavigationStackTracker;
import de.norlalin.htd.android.lib.analytics.navigation.NavigationTracker;
import de.norlalin.htd.android.lib.analytics.params.NavigationStackParams;

import java.util.Arrays;
import java.util.List;

public class AnalyticsManager implements Analytics {

    private static Analytics instance;

    public static Analytics getInstance() {
        // Returns null until init2 has run.
        return instance;
    }

    public static void init2(Context context) {
        if (instance == null) {
            synchronized (de.norlalin.htd.android.lib.analytics.AnalyticsManager.class) {
                instance = new de.norlalin.htd.android.lib.analytics.AnalyticsManager();
                // Only the trackers list is initialised; the navigation trackers receive no init
                // call.
                instance.init(context);
            }
        }
    }

    private List<Tracker> trackers;
    private NullTracker nullTracker = new NullTracker();

    /**
     * Field initialisers run in order before the constructor body, so nullTracker is already set
     * here; declaring this list above it would put null into the list.
     */
    private final List<NavigationTracker> navigationTrackers = Arrays.asList(
            new NavigationStackTracker(),
            nullTracker);

    private AnalyticsManager() {
        // Arrays.asList gives a fixed-size list, so trackers cannot be added or removed later.
        this.trackers = Arrays.asList(
                new LoggerTracker(), nullTracker
        );
    }

    @Override
    public void init(Context context) {

        for (Tracker tracker : trackers) {
            tracker.init(context);
        }
    }

    @Override
    public void trackEvent(String event) {
        this.trackEvent(event, null);
    }

    @Override
    public void trackEvent(String event, @Nullable NavigationStackParams parameters) {
        attachNavigationParams(parameters);
        for (Tracker tracker : trackers) {
            tracker.trackEvent(event, parameters);
        }
    }

    @Override
    public void trackError(String message) {
        this.trackError(message, null);
    }

    @Override
    public void trackError(String message, @Nullable NavigationStackParams parameters) {
        attachNavigationParams(parameters);
        for (Tracker tracker : trackers) {
            tracker.trackError(message,parameters);
        }
    }

    @Override
    public void push(Activity activity, String activityName) {
        for (NavigationTracker navigationTracker : navigationTrackers) {
            navigationTracker.push(activity, activityName);
        }
    }

    @Override
    public void pop(Activity activity) {
        for (NavigationTracker navigationTracker : navigationTrackers) {
            navigationTracker.pop(activity);
        }
    }

    @Override
    public void clear() {
        for (NavigationTracker navigationTracker : navigationTrackers) {
            navigationTracker.clear();
        }
    }

    private void attachNavigationParams(@Nullable NavigationStackParams parameters) {
        for (NavigationTracker navigationTracker : navigationTrackers) {
            // Only the stack tracker contributes, using its toString() text. The NullTracker entry
            // and null parameters are skipped, so trackEvent(event) attaches nothing.
            if(navigationTracker instanceof NavigationStackTracker && parameters != null){
                parameters.addNavigationStack(navigationTracker.toString());
            }
        }
    }
}
