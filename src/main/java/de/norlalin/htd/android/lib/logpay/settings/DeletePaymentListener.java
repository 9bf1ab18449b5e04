/*
 * Runs once the user confirms deleting a payment method. It builds a payload from the fragment's
 * current payment and sends web.DeletePaymentMethodProcess, with the stored PIN as session. The
 * fragment is the callback, and its onDataAvailable then shows the deleted dialog.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.logpay.settings.model.PayPalPaymentMethod;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.util.PinStorage;

class DeletePaymentListener extends DefaultDialogListener {
    final AddPaymentButtonListener parentListener;

    DeletePaymentListener(AddPaymentButtonListener parent) {
        this.parentListener = parent;
    }

    @Override
    public void onPositiveClick() {
        final String requestId = PinStorage.getStoredPin();
        // The identifier element is always sent; only PayPal methods add a mode element after it.
        String payload = "<paymentMethodId>" + parentListener.fragment.payment.getIdentifier() + "</paymentMethodId>";

        if (parentListener.fragment.payment instanceof PayPalPaymentMethod) {
            int mode; //For PAYPAL_USER_EXPRESS 1 should be set, for PAYPAL_BILLING_AGREEMENT 2
            // Any type other than PAYPAL_USER_EXPRESS falls to 2, so the check relies on PayPal
            // methods having one of the two named types.
            if (parentListener.fragment.payment.getType().equals("PAYPAL_USER_EXPRESS")) {
                mode = 1;
            } else {
                mode = 2;
            }
            payload += "<mode>" + mode + "</mode>";
        }

        final RequestBuilder request = new RequestBuilder()
                .withNetworkCallback(parentListener.fragment)
                .withProcess("web.DeletePaymentMethodProcess")
                .withPayload(payload)
                .withSession(requestId)
                .withIdlingResource(parentListener.fragment.getIdlingHandler());

        NetworkTaskLauncher.launch(request.build());
    }
}
