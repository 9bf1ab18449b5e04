/*
 * Bridges the PayPal manager's nonce event to the purchase fragment.
 */
package de.norlalin.htd.android.lib.pauswahl;

import com.braintreepayments.api.models.PayPalAccountNonce;

import de.norlalin.htd.android.lib.logpay.payment.paypal.PayPalManager;
import de.norlalin.htd.android.lib.util.PinStorage;

/**
 * Sends the purchase with the nonce of an approved PayPal checkout (no device data) and the
 * stored PIN.
 */
class PayPalNonceCallback implements PayPalManager.NonceCreatedListener {
    final ProductReadyFragment2 fragment;

    PayPalNonceCallback(ProductReadyFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onNonceCreated(PayPalAccountNonce nonce) {
        // Only the nonce string is passed on; the PIN is read from storage when the nonce arrives,
        // not when the callback is built.
        fragment.sendPaypalPurchase(fragment, nonce.getNonce(), "", PinStorage.getStoredPin());
    }
}
