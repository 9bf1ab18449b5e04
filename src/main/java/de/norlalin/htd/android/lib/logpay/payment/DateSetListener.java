/*
 * Receives the picked date from the date dialog and writes it into the payment fragment twice. It
 * goes in as German-formatted text in the birth-date field and as a Date in formCustomer, which
 * submitCheckout later sends.
 */
package de.norlalin.htd.android.lib.logpay.payment;

import java.util.Calendar;
import java.util.Date;

import de.norlalin.htd.android.lib.callback.CalendarCallback;
import de.norlalin.htd.android.lib.util.DateUtil;

class DateSetListener implements CalendarCallback {
    private final CcDirectPaymentFragment fragment;

    DateSetListener(CcDirectPaymentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDateSelected(Calendar calendar) {
        fragment.birthDateField.setText(DateUtil.formatGermanDate(calendar));
        fragment.formCustomer.setBirthDate(new Date(calendar.getTimeInMillis()));
    }
}
