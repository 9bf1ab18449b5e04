/*
 * Receives the date picked in the validity dialog, writes it into the fragment's validity field
 * and date, and shows the validity error if it is already past.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import de.norlalin.htd.android.lib.callback.CalendarCallback;
import de.norlalin.htd.android.lib.util.DateUtil;

import java.util.Calendar;

class DateSetCallback implements CalendarCallback {

	final ChangeUserKmFragment FRAGMENT;
	final int mode;

	DateSetCallback(ChangeUserKmFragment fragment, int medium) {
		FRAGMENT = fragment;
		mode = medium;
	}

	@Override
	public void onDateSelected(Calendar cal) {
		// Moves the date to the last day of its month, so any day in a 30-day month becomes the
		// 30th.
		cal.set(Calendar.DAY_OF_MONTH,
				cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        // Mode 1 shows month and year, other modes a full German date.
        if (mode == 1) {
            FRAGMENT.validityView.setText(DateUtil.formatMonthYear(cal));
        } else {
            FRAGMENT.validityView.setText(DateUtil.formatGermanDate(cal));
        }
		FRAGMENT.validityDate = cal;
		if (FRAGMENT.validityDate.getTimeInMillis() < Calendar.getInstance()
				.getTimeInMillis()) {
			FRAGMENT.showValidityError();
		}
	}
}
