/*
 * Feeds a RecyclerView with one row per direct payment method. Each row is inflated from
 * adapter_direct_payments and wrapped in a PaymentViewHolder that gets the selection listener,
 * then bound to the list element at its position. The list is kept by reference, so the row count
 * and contents follow whatever the list holds when the RecyclerView asks.
 */
package de.norlalin.htd.android.lib.ui.view.produktreadyview;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.logpay.settings.model.DirectPaymentMethod;

import java.util.ArrayList;

public class DirectPaymentsAdapter extends RecyclerView.Adapter<PaymentViewHolder> {
    /**
     * Raw list whose elements must all be DirectPaymentMethod, because onBindViewHolder casts each
     * one.
     */
    private final ArrayList paymentMethods;
    private final PaymentSelectionListener directPaymentClickListener;

    DirectPaymentsAdapter(ArrayList paymentMethods, PaymentSelectionListener directPaymentClickListener) {
        this.paymentMethods = paymentMethods;
        this.directPaymentClickListener = directPaymentClickListener;
    }

    @NonNull
    @Override
    public PaymentViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_direct_payments,
                viewGroup,
                false);
        return new PaymentViewHolder(this, itemView, directPaymentClickListener);

    }

    @Override
    public int getItemViewType(int position) {
        // Returns the base value, so every row shares a single view type and one layout.
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(@NonNull PaymentViewHolder paymentViewHolder, int i) {
        // A ClassCastException here means a non-DirectPaymentMethod element reached the list.
        DirectPaymentMethod directPaymentMethod = (DirectPaymentMethod) paymentMethods.get(i);
        paymentViewHolder.bind(directPaymentMethod);
    }

    @Override
    public int getItemCount() {
        return paymentMethods.size();
    }
}
