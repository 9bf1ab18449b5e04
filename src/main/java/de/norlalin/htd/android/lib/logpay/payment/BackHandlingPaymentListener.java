/*
 * Sends a payment result back through the owning click listener's fragment. On success or error it
 * first calls the fragment's back-button handler, if one is set, to leave the current screen. It
 * then opens the PIN login with the success data, or the mobile-number screen with the error
 * message.
 */
package de.norlalin.htd.android.lib.logpay.payment;

import de.norlalin.htd.android.lib.system.SystemListener;

class BackHandlingPaymentListener implements PaymentCallback {
    final PaymentOptionClickListener owner;

    BackHandlingPaymentListener(PaymentOptionClickListener owner) {
        this.owner = owner;
    }


    @Override
    public void onSuccess(String data) {
        SystemListener backHandler = owner.fragment.getBackButtonHandler();
        if (backHandler != null) backHandler.onBackPressed();
        owner.fragment.openLoginWithPin(data);
    }

    @Override
    public void onError(String message) {
        SystemListener backHandler = owner.fragment.getBackButtonHandler();
        if (backHandler != null) backHandler.onBackPressed();
        owner.fragment.openMobileNumber(message);
    }
}
