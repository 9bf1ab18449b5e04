/*
 * Holds the icon and title views of one payment method row. They are looked up once, when the
 * holder is created, so binding needs no further searches.
 */
package de.norlalin.htd.android.lib.ui.view.paymentview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

class PaymentMethodViewHolder extends RecyclerView.ViewHolder {

    public ImageView icon;
    public TextView title;


    PaymentMethodViewHolder(View view) {

        super(view);
        icon = view.findViewById(R.id.payment_icon);
        title = view.findViewById(R.id.payment_title);
    }
}
