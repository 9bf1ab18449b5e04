/*
 * Receives the date chosen in the birth date picker, shows it in German date format in the
 * fragment's field and stores the Calendar for later validation and submission.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import de.norlalin.htd.android.lib.callback.CalendarCallback;
import de.norlalin.htd.android.lib.util.DateUtil;

import java.util.Calendar;

class BirthDateCallback implements CalendarCallback {
    final RegisterUserFragment fragment;

    BirthDateCallback(RegisterUserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDateSelected(Calendar calendar) {
        fragment.birthDateText.setText(DateUtil.formatGermanDate(calendar));
        fragment.birthDate = calendar;
    }
}
