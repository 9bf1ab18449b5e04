/*
 * Date-picker callback that writes straight into the fragment's package-visible fields.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import de.norlalin.htd.android.lib.callback.CalendarCallback;
import de.norlalin.htd.android.lib.util.DateUtil;

import java.util.Calendar;

/**
 * Stores the chosen date and shows it in German format. Both are needed: validation checks the
 * text, and the save parses it back.
 */
class BirthDateCallback2 implements CalendarCallback {

    final ChangeUserDataFragment fragment;

    BirthDateCallback2(ChangeUserDataFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDateSelected(Calendar calendar) {
        // The Calendar is kept as passed, not copied, and the text is set from the same value so
        // the two never differ.
        fragment.birthDate = calendar;
        fragment.birthDateView.setText(DateUtil.formatGermanDate(calendar));
    }
}
