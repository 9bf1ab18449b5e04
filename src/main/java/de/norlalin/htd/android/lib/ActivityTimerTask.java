/*
 * Timer task that calls refreshUpdater on the held activity each time the java.util.Timer fires
 * it, on the timer's own thread.
 */
package de.norlalin.htd.android.lib;

import java.util.TimerTask;

class ActivityTimerTask extends TimerTask {

    final HTDActivity activity;

    ActivityTimerTask(final HTDActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.refreshUpdater();
    }
}
