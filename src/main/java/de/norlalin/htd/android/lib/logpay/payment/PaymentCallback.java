/*
 * Two-outcome callback for a payment step: success data or error message.
 */
package de.norlalin.htd.android.lib.logpay.payment;

public interface PaymentCallback {
    void onSuccess(String data);

    void onError(String message);
}
