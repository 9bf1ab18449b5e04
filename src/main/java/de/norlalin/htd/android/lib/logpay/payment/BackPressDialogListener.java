/*
 * Forwards a press of the dialog's positive button to the payment fragment's back-button handler,
 * and does nothing when the fragment has none. The fragment attaches it to the error shown when
 * loading user data fails.
 */
package de.norlalin.htd.android.lib.logpay.payment;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.system.SystemListener;

class BackPressDialogListener extends DefaultDialogListener {
    private final CcDirectPaymentFragment fragment;

    BackPressDialogListener(CcDirectPaymentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPositiveClick() {
        final SystemListener listener = fragment.getBackButtonHandler();
        if (listener != null) {
            listener.onBackPressed();
        }
    }
}
