/*
 * Callback that receives the payment method a user tapped in the list.
 */
package de.norlalin.htd.android.lib.ui.view.produktreadyview;

import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethod;

public interface PaymentSelectionListener {
    void onPaymentSelected(PaymentMethod paymentMethod);
}
