/*
 * Date picker callback for ChangePersonalDataFragment. mode 0 fills the birth date field and
 * revalidates. Any other mode formats the medium validity as the selected control medium requires,
 * stores it, and shows an error when the date lies before now.
 */
package de.norlalin.htd.android.lib;

import java.util.Calendar;

import de.norlalin.htd.android.lib.callback.CalendarCallback;
import de.norlalin.htd.android.lib.util.DateUtil;

class DateSelectCallback implements CalendarCallback {final ChangePersonalDataFragment fragment;final int mode;DateSelectCallback(ChangePersonalDataFragment fragment, int mode) {
    this.fragment = fragment;
    this.mode = mode;
}@Override
public void onDateSelected(Calendar result) {
    if (mode == 0) {
        fragment.birthDateEdit.setText(DateUtil.formatGermanDate(result));
        fragment.validateInput();
        result.set(Calendar.DAY_OF_MONTH, result.getActualMaximum(Calendar.DAY_OF_MONTH));
    } else {
        String medium = fragment.controlMediumValues[fragment.controlMediumSpinner.getSelectedItemPosition()];

        // 1: validity is given as month and year only
        if (fragment.getValidityFormat(medium) == 1) {
            fragment.mediumValidityView.setText(DateUtil.formatMonthYear(result));
        } else {
            fragment.mediumValidityView.setText(DateUtil.formatGermanDate(result));
        }

        // The same Calendar object is stored, not a copy, so later changes to result also change
        // mediumValidityDate.
        fragment.mediumValidityDate = result;

        // ist der Medium Validity kleiner 'today'?
        if (fragment.mediumValidityDate.getTimeInMillis() < (Calendar.getInstance().getTimeInMillis()))
            fragment.showMediumValidityError();
    }
}

}
