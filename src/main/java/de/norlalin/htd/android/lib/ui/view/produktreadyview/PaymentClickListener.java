/*
 * Forwards a row click to the holder's selection listener, passing the payment method that bind
 * stored as the row's view tag.
 */
package de.norlalin.htd.android.lib.ui.view.produktreadyview;

import android.view.View;

import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethod;

class PaymentClickListener implements View.OnClickListener {
    final PaymentViewHolder holder;

    PaymentClickListener(PaymentViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        // With no handler the click is dropped.
        if(holder.clickHandler != null) {
            holder.clickHandler.onPaymentSelected((PaymentMethod) view.getTag());
        }
    }
}
