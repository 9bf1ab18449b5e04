/*
 * Card expiry picker callback. The chosen date is moved to the last day of its month (day 10 of a
 * 30-day month becomes day 30), then shown as month and year, stored on the fragment and
 * validated.
 */
package de.norlalin.htd.android.lib;

import java.util.Calendar;

import de.norlalin.htd.android.lib.callback.CalendarCallback;
import de.norlalin.htd.android.lib.util.DateUtil;

class LastDayCallback implements CalendarCallback {final ChangePersonalDataFragment fragment;LastDayCallback(ChangePersonalDataFragment fragment) {
    this.fragment = fragment;
}@Override
public void onDateSelected(Calendar result) {
    result.set(Calendar.DAY_OF_MONTH, result.getActualMaximum(Calendar.DAY_OF_MONTH));

    fragment.cardExpiryEdit.setText(DateUtil.formatMonthYear(result));
    fragment.cardExpiryCalendar = result;
    fragment.validateInput();
}

}
