/*
 * Passes the payment web view's result to the card payment fragment as flowState: 1 for success, 0
 * otherwise. onViewCreated checks this value to continue to the ticket purchase.
 */
package de.norlalin.htd.android.lib.logpay.payment;

import de.norlalin.htd.android.lib.logpay.settings.ResultCallback;

class SettingsResultListener implements ResultCallback {
    private final CcDirectPaymentFragment fragment;

    SettingsResultListener(CcDirectPaymentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(Object o) {
        setFlag((Boolean) o);
    }

    public void setFlag(Boolean isSuccessPayment) {
        fragment.flowState = isSuccessPayment ? 1 : 0;
    }
}
