/*
 * Holds one payment row. At construction it caches the label view and registers a
 * PaymentClickListener on the whole row. Each bind sets the label and, for one type, an icon. It
 * also stores the method as the row's tag, and the click listener reports that tag.
 */
package de.norlalin.htd.android.lib.ui.view.produktreadyview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.logpay.settings.model.DirectPaymentMethod;

final class PaymentViewHolder extends RecyclerView.ViewHolder {
    final DirectPaymentsAdapter adapter;
    final PaymentSelectionListener clickHandler;
    /**
     * Initialized before the constructor body runs, so it already exists when the constructor
     * registers it on the row.
     */
    private View.OnClickListener clickListener = new PaymentClickListener(this);
    private final View itemView;
    private final TextView buttonView;

    PaymentViewHolder(DirectPaymentsAdapter adapter, View itemView, PaymentSelectionListener clickHandler) {
        super(itemView);
        this.adapter = adapter;
        this.itemView = itemView;
        this.buttonView = itemView.findViewById(R.id.direct_payment_button);
        this.clickHandler = clickHandler;
        this.itemView.setOnClickListener(clickListener);
    }



    void bind(DirectPaymentMethod directPaymentMethod) {


        // Only this exact type gets the icon, placed at the end side of the text; for other types
        // bind leaves the compound drawables untouched.
        if(directPaymentMethod.getType().equals("DIRECT_PAYMENT_PAYPAL_EXPRESS")) {
            buttonView.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
                    0,
                    directPaymentMethod.getIconRes(),
                    0);
        }
        buttonView.setText(directPaymentMethod.getLabelRes());
        // Must be set on every bind, since the click listener casts and reports this tag rather
        // than looking up the position.
        itemView.setTag(directPaymentMethod);
    }
}
