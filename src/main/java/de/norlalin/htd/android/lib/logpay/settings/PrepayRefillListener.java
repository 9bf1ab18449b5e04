/*
 * Handles the refill button of a prepaid method. It sends web.AddPaymentMethodProcess with the
 * stored PIN as session and the fragment as callback, so the redirect URL in the result opens
 * PaymentWebViewFragment.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.view.View;

import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.util.PinStorage;

class PrepayRefillListener implements View.OnClickListener {
    final PaymentMethodsFragment fragment;
    PrepayRefillListener(PaymentMethodsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        final String requestId = PinStorage.getStoredPin();
        // The method is fixed to PREPAY, and no amount is sent.
        String payload = "<logpayPaymentMethod>" + "PREPAY" + "</logpayPaymentMethod>";

        final RequestBuilder request = new RequestBuilder()
                .withNetworkCallback(fragment)
                .withProcess("web.AddPaymentMethodProcess")
                .withPayload(payload)
                .withSession(requestId)
                .withIdlingResource(fragment.getIdlingHandler());

        NetworkTaskLauncher.launch(request.build());
    }
}
