/*
 * Tracker and navigation tracker whose every method does nothing, so one instance can sit in both
 * of the manager's lists without effect. The one-argument methods forward with null parameters,
 * pop forwards a null name, and init runs two empty setup steps.
 */
package de.norlalin.htd.android.lib.analytics;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;

import de.norlalin.htd.android.lib.analytics.navigation.NavigationTracker;
import de.norlalin.htd.android.lib.analytics.params.NavigationStackParams;

public class NullTracker implements Tracker, NavigationTracker {

    /**
     * Package-private, so only code in this package can create one.
     */
    NullTracker(){}

    @Override
    public void init(Context context) {
        setupSession(context);
        setupTracking(context);
    }

    @Override
    public void trackEvent(String event) {
        this.trackEvent(event, null);
    }

    @Override
    public void trackEvent(String event, @Nullable NavigationStackParams parameters) {
        recordEvent(event, parameters);
    }

    @Override
    public void trackError(String message) {
        this.trackError(message, null);
    }

    @Override
    public void trackError(String message, @Nullable NavigationStackParams parameters) {
        recordError(message,parameters);
    }

    @Override
    public void push(Activity activity, String activityName) {
        // The activity and name are passed on, but recordNavigation ignores them.
        recordNavigation(activity,activityName);
    }

    @Override
    public void pop(Activity activity) {
        recordNavigation(activity, null);
    }

    /**
     * Nothing is stored, so there is nothing to clear.
     */
    @Override
    public void clear() {

    }

    private Object setupSession(Context context){
        // The returned value is discarded by init.
        return null;
    }

    private void setupTracking(Context context){
        //no further configuration needed
    }


    private void recordEvent(String event, @Nullable NavigationStackParams parameters){
        //this will be ignored silently
    }

    private void recordError(String message, @Nullable NavigationStackParams parameters){
        //this will be ignored silently
    }

    private void recordNavigation(Activity activity, String name){
        //this will be ignored silently
    }

}
