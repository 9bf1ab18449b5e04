/*
 * Turns the Boolean result of a payment settings check into state on ProductReadyFragment2. The
 * selection rules, buy button and payment view actions are updated first; a non-empty status is
 * then either sent as a payment request or restarted as a task, and a true result also fetches
 * direct payment methods.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.logpay.settings.ResultCallback;
import de.norlalin.htd.android.lib.pauswahl.produktready.SelectionRulesBuilder;
import de.norlalin.htd.android.lib.util.StringUtils;

class PaymentResultListener implements ResultCallback {
    final ProductReadyFragment2 fragment;
    final String status;

    PaymentResultListener(ProductReadyFragment2 fragment, String status) {
        this.fragment = fragment;
        this.status = status;
    }

    @Override
    public void onResult(Object result) {
        // The callback hands over an Object that must be a Boolean, or the cast throws.
        handleResult((Boolean) result);
    }

    public void handleResult(Boolean result) {
        new SelectionRulesBuilder()
                .setCheckIpsi(result)
                .applyTo(fragment.purchaseState);
        fragment.updateBuyButton(result, fragment.selectedPaymentMethod);
        fragment.paymentView.setActions(result, fragment.purchaseState.getRequireAgb(), fragment);
        // With an empty or null status only the UI is updated; otherwise true sends the payment
        // request and false restarts the task with this status.
        if(StringUtils.isNotEmpty(status)) {
            if(result) {
                fragment.sendPaymentRequest();
            } else {
                fragment.startTask(status);
            }
        }
        // Runs for a true result whether or not a status was present.
        if(result) {
            fragment.fetchDirectPaymentMethods();
        }
    }
}
