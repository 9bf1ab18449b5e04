/*
 * Bridges the payment manager's data-collection callback to the fragment: once the collected data
 * string arrives, it starts the purchase with the fragment, null, that string and the token given
 * at construction.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.logpay.payment.paypal.PayPalManager;

class PaypalDataListener implements PayPalManager.DataCollectListener {
    final ProductReadyFragment2 fragment;
    final String token;

    PaypalDataListener(ProductReadyFragment2 fragment, String token) {
        this.fragment = fragment;
        this.token = token;
    }

    @Override
    public void onDataCollected(String s) {
        fragment.sendPaypalPurchase(fragment, null, s, token);
    }
}
