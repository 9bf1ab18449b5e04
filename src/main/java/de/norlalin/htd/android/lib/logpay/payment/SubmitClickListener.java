/*
 * Forwards a button click to the fragment's submit, which validates the input before sending.
 */
package de.norlalin.htd.android.lib.logpay.payment;

import android.view.View;

class SubmitClickListener implements View.OnClickListener {

    final CheckMobileNumberFragment fragment;

    SubmitClickListener(CheckMobileNumberFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.submit();
    }
}
