package de.norlalin.htd.android.lib.logpay.settings;

import de.norlalin.htd.android.lib.callback.CalendarCallback;
import de.norlalin.htd.android.lib.util.DateUtil;

import java.util.Calendar;

/**
 * Stores the picked date and shows it in German format. Both validation and the payload read
 * birthDate.
 * For ChangeUserDataFragment: stores the chosen date and shows it in German format. Both are
 * needed: validation checks the text, and the save parses it back.
 */
class BirthDateCallback implements CalendarCallback {
    final RegisterUserFragment fragment;

    final ChangeUserDataFragment changeDataFragment;

    BirthDateCallback(RegisterUserFragment fragment) {
        this.fragment = fragment;
        this.changeDataFragment = null;
    }

    BirthDateCallback(ChangeUserDataFragment fragment) {
        this.fragment = null;
        this.changeDataFragment = fragment;
    }

    @Override
    public void onDateSelected(Calendar calendar) {
        if (fragment != null) {
            fragment.birthDateText.setText(DateUtil.formatGermanDate(calendar));
            fragment.birthDate = calendar;
        } else {
            changeDataFragment.birthDate = calendar;
            changeDataFragment.birthDateView.setText(DateUtil.formatGermanDate(calendar));
        }
    }
}
