/*
 * Row click handler that reports its PaymentMethod through the adapter's payment settings
 * callback.
 */
package de.norlalin.htd.android.lib.ui.view.paymentview;

import android.view.View;

import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethod;

class PaymentMethodClickListener implements View.OnClickListener {

    final PaymentMethodsAdapter adapter;

    final PaymentMethod paymentMethod;

    PaymentMethodClickListener(PaymentMethodsAdapter adapter, PaymentMethod paymentMethod) {
        this.adapter = adapter;
        this.paymentMethod = paymentMethod;
    }

    @Override
    public void onClick(View view) {
        // The callback is read from the adapter at click time. If it is null, the click does
        // nothing.
        if (adapter.paymentSelectListener != null) {
            adapter.paymentSelectListener.onResult(paymentMethod);
        }
    }
}
