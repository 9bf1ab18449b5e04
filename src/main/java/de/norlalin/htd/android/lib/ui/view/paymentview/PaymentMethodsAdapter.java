/*
 * RecyclerView adapter for payment methods; each row shows an icon and a label built from the kind
 * of method. addPaymentMethods merges new entries, skipping ones already held, then re-sorts with
 * SettingsComparator and refreshes the whole list. onBindViewHolder fills a row and attaches a
 * click listener that sends the method to the PaymentSettingsCallback.
 */
package de.norlalin.htd.android.lib.ui.view.paymentview;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.logpay.settings.model.DirectPaymentMethod;
import de.norlalin.htd.android.lib.logpay.settings.model.PayPalPaymentMethod;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethod;
import de.norlalin.htd.android.lib.pauswahl.PaymentSettingsCallback;
import de.norlalin.htd.android.lib.util.SettingsComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PaymentMethodsAdapter extends RecyclerView.Adapter<PaymentMethodViewHolder> {

    // Listener
    PaymentSettingsCallback paymentSelectListener;

    // Data
    private List paymentMethods;


    /**
     * Starts with an empty list. The callback may be null, in which case row clicks are ignored.
     */
    PaymentMethodsAdapter(PaymentSettingsCallback mListener) {
        this.paymentSelectListener = mListener;
        this.paymentMethods = new ArrayList<>();
    }

    /**
     * Duplicates are found with contains, which uses PaymentMethod's equals. For example, adding
     * [A, B] to an adapter that holds [B] leaves A and B once each, and then both are sorted.
     * Every element must be a PaymentMethod.
     */
    public void addPaymentMethods(List list) {

        for (Object object : list) {
            PaymentMethod method = (PaymentMethod)object;
            if (!paymentMethods.contains(method)) {
                paymentMethods.add(method);
            }
        }
        Collections.sort(paymentMethods, new SettingsComparator());
        // Reports a full data change, because the sort can move any row.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PaymentMethodViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_payment_method, parent, false);
        return new PaymentMethodViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PaymentMethodViewHolder holder, int position) {

        PaymentMethod method = (PaymentMethod) paymentMethods.get(position);
        // The icon comes straight from the method's resource id, so every method must supply a
        // valid drawable.
        holder.icon.setImageResource(method.getIconRes());

        String title = getTitle(holder.itemView.getContext(),method);
        holder.title.setText(title);


        // A new listener on every bind, so a recycled row reports the method it now shows.
        holder.itemView.setOnClickListener(new PaymentMethodClickListener(this, method));
    }

    @Override
    public int getItemCount() {
        return paymentMethods.size();
    }


    /**
     * Builds the row label from the kind of method. Direct methods use their label resource.
     * PayPal uses the fixed PayPal label. Any other method uses its label followed by the card
     * display name, or the masked IBAN if there is no card. PREPAY with neither falls back to the
     * bare label.
     */
    private String getTitle(Context context, PaymentMethod method) {
        String title;

        Resources resources = context.getResources();

        if (method instanceof DirectPaymentMethod) {
            title = resources.getString(method.getLabelRes());
        } else if (method instanceof PayPalPaymentMethod) {
            title = resources.getString(R.string.lbl_paypal);
            // Example: a PAYPAL_BILLING_AGREEMENT method shows the PayPal label, a space and the
            // account email. Other PayPal types show the label alone. getType must be non-null
            // here.
            if (method.getType().equals("PAYPAL_BILLING_AGREEMENT")) {
                title += " " + ((PayPalPaymentMethod)method).getPaypalEmail();
            }
        } else {
            title = resources.getString(method.getLabelRes()) + " ";
            // Card details take priority over bank details when both are present.
            if (method.getCreditCard() != null) {
                title += method.getCreditCard().getDisplayName();
            } else if (method.getBankDetails() != null) {
                title += method.getBankDetails().getMaskedIban();
            } else if ("PREPAY".equals(method.getType())) {
                // prepay: label only
                title = resources.getString(method.getLabelRes());
            }
        }
        return title;
    }
}
