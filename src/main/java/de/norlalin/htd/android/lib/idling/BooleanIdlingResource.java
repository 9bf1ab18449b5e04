/*
 * Exposes a boolean flag to Espresso as an idling resource. isIdleNow reads the flag, and setIdle
 * writes it and, when the new value is true, notifies whatever callback Espresso registered last.
 * The flag starts as idle, so Espresso does not wait until some code first calls setIdle(false).
 */
package de.norlalin.htd.android.lib.idling;

import android.support.annotation.Nullable;
import android.support.test.espresso.IdlingResource;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the IDLE resource for Espresso tests.
 */
public class BooleanIdlingResource implements IdlingResource {

    /**
     * Atomic Flag (maybe volatile would suffice, too).
     */
    private AtomicBoolean idle = new AtomicBoolean(true);

    /**
     * Callback to notify the IdlingPolicy.
     */
    @Nullable
    private volatile ResourceCallback callback;

    @Override
    public String getName() {
        // Every instance reports the same class name.
        return BooleanIdlingResource.class.getName();
    }

    @Override
    public boolean isIdleNow() {
        return idle.get();
    }

    @Override
    public void registerIdleTransitionCallback(ResourceCallback callback) {
        this.callback = callback;
    }

    /**
     * Sets the IDLE resource flag. If idling is finished and a callback is registered, notify the IdlingPolicy.
     * @param idle new state
     */
    public void setIdle(boolean idle) {
        this.idle.set(idle);
        // The callback fires on every setIdle(true), even if the flag was already true. Switching
        // to busy never notifies anyone.
        if (idle && callback != null) {
            callback.onTransitionToIdle();
        }
    }
}
