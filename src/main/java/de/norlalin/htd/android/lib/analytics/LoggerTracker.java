/*
 * Tracker that only writes log lines through AppLog: init logs a debug message and every event or
 * error becomes an info line. Parameters are concatenated into the text, so null ones appear as
 * null.
 */
package de.norlalin.htd.android.lib.analytics;

import android.content.Context;
import android.support.annotation.Nullable;

import de.norlalin.htd.android.lib.analytics.params.NavigationStackParams;
import de.norlalin.htd.android.lib.util.AppLog;

class LoggerTracker implements Tracker {

    @Override
    public void init(Context context) {
        initLoggerTracker();
    }

    @Override
    public void trackEvent(String event) {
        // Unlike trackError(String), this does not delegate with null, so the logged line leaves
        // out the parameters part.
        logEvent(event);
    }

    @Override
    public void trackEvent(String event, @Nullable NavigationStackParams parameters) {
        logEvent(event, parameters);
    }

    @Override
    public void trackError(String message) {
        this.trackError(message, null);
    }

    @Override
    public void trackError(String message, @Nullable NavigationStackParams parameters) {
        onError(message, parameters);
    }

    private void initLoggerTracker(){
        // Uses Analytics.TAG, while the other log calls use the fixed tag LoggerTracker.
        AppLog.debug(Analytics.TAG, "initLoggerTracker: ");
    }

    private void logEvent(String eventType) {
        AppLog.info("LoggerTracker","logEvent() called with: event = [" + eventType + "]");
    }

    private void logEvent(String eventType, @Nullable NavigationStackParams parameters) {
        AppLog.info("LoggerTracker", "logEvent() called with: event = [" + eventType + "],\nparameters = [" + parameters + "]");
    }

    private void onError(String message, @Nullable NavigationStackParams parameters) {
        AppLog.info("LoggerTracker", "onError() called with: message = [" + message + "],\nparameters = [" + parameters + "]");
    }
}
