package de.norlalin.htd.android.lib.abo;

import java.util.Calendar;

import de.norlalin.htd.android.lib.callback.CalendarCallback;
import de.norlalin.htd.android.lib.util.DateUtil;

/**
 * handles birthday date selection by the user
 */
class BirthdaySelectListener implements CalendarCallback {
    final AboRegisterFragment fragment;

    BirthdaySelectListener(AboRegisterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDateSelected(Calendar date) {
        //set field value to the proper formatted date
        fragment.birthDateView.setText(DateUtil.formatGermanDate(date));
        // remember the birthday in the calendar object
        fragment.birthday = date;
    }
}
