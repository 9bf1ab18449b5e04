package de.norlalin.htd.android.lib.callback;

import java.util.Calendar;

/**
 * Callback receiving a date.
 */
public interface CalendarCallback {

    /**
     * Called with the selected date.
     *
     * @param date calendar date
     */
    void onDateSelected(Calendar date);
}
