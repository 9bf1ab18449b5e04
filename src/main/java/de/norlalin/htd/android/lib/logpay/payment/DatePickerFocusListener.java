/*
 * Opens the payment fragment's birth-date picker whenever the watched view gains focus. Losing
 * focus does nothing, and the fragment itself prevents a second dialog from opening.
 */
package de.norlalin.htd.android.lib.logpay.payment;

import android.view.View;

class DatePickerFocusListener implements View.OnFocusChangeListener {
    private final CcDirectPaymentFragment fragment;

    DatePickerFocusListener(CcDirectPaymentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            fragment.showDatePicker();
        }
    }
}
