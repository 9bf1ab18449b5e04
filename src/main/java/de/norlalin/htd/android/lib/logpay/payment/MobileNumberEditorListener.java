/*
 * Submits the mobile-number form when the keyboard's next action fires.
 */
package de.norlalin.htd.android.lib.logpay.payment;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class MobileNumberEditorListener implements TextView.OnEditorActionListener {

    final CheckMobileNumberFragment fragment;

    MobileNumberEditorListener(CheckMobileNumberFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean hdld = false;
        // Only IME_ACTION_NEXT is consumed. Other actions return false, so the default editor
        // handling still runs.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            hdld = true;

            fragment.submit();

        }
        return hdld;
    }
}
