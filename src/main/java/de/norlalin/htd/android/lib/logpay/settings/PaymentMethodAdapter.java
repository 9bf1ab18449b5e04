/*
 * Feeds a list view with saved payment methods, one row per entry of the list handed to the
 * constructor. getView reuses a recycled row through the PaymentItemHolder kept in its tag, so
 * child lookups happen once per inflated row. It then fills the row according to the method's
 * kind: PayPal, credit card, bank details, MNO or balance, each showing a different subset of the
 * text fields.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.logpay.settings.model.PayPalPaymentMethod;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethod;

import java.util.ArrayList;
import java.util.List;

public class PaymentMethodAdapter extends BaseAdapter {

    private List items = new ArrayList();
    private Context context;

    public PaymentMethodAdapter(Context context, List paymentOptionsAdded) {
        super();

        // Keeps the caller's list itself rather than a copy, so later changes to it appear after
        // notifyDataSetChanged.
        this.items = paymentOptionsAdded;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public PaymentMethod getPaymentItem(int index) {
        // Casts the raw list entry, so the list must hold only PaymentMethod objects.
        return (PaymentMethod) items.get(index);
    }

    @Override
    public Object getItem(int index) {
        return getPaymentItem(index);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        PaymentMethod paymentMethod;
        PaymentItemHolder holder;

        paymentMethod = getPaymentItem(position);

        // A null view means there is nothing to recycle: the row is inflated once, its children
        // are looked up and stored in the tag, and later calls for that row skip findViewById.
        if (view == null) {
            holder = new PaymentItemHolder();

            view = LayoutInflater.from(context).inflate(R.layout.payment_listitem, null);
            holder.typeText = view.findViewById(R.id.type);
            holder.methodNameText = view.findViewById(R.id.method_name);
            holder.userNameText = view.findViewById(R.id.user_name);
            holder.numberText = view.findViewById(R.id.number);
            holder.favButton = view.findViewById(R.id.fav_btn);
            holder.icon = view.findViewById(R.id.icon);

            view.setTag(holder);
        } else {
            holder = (PaymentItemHolder) view.getTag();
        }

        // The favourite button is hidden on every row, whatever the method.
        holder.favButton.setVisibility(View.GONE);
        holder.icon.setImageResource(paymentMethod.getIconRes());

        // PayPal rows show only the PayPal type label and, for billing agreements, the account
        // email.
        if (paymentMethod instanceof PayPalPaymentMethod) {
            if (paymentMethod.getType().equals("PAYPAL_BILLING_AGREEMENT")) {
                holder.userNameText.setText(((PayPalPaymentMethod) paymentMethod).getPaypalEmail());
                // Rows are recycled, so visibility is set explicitly in both branches. The
                // non-PayPal branches below show all fields first, then hide the ones they do
                // not use.
                holder.userNameText.setVisibility(View.VISIBLE);
            } else {
                holder.userNameText.setVisibility(View.GONE);
            }

            holder.methodNameText.setVisibility(View.GONE);
            holder.typeText.setText(context.getText(R.string.lbl_paypal));
            holder.numberText.setVisibility(View.GONE);
        } else {
            // Other methods start with all three fields visible and then hide what the matching
            // case lacks; the cases are tried in order credit card, bank details, type MNO, then
            // balance.
            holder.typeText.setText(paymentMethod.getLabelRes());
            holder.methodNameText.setVisibility(View.VISIBLE);
            holder.userNameText.setVisibility(View.VISIBLE);
            holder.numberText.setVisibility(View.VISIBLE);

            if (paymentMethod.getCreditCard() != null) {
                holder.methodNameText.setText(paymentMethod.getCreditCard().getIssuer());
                holder.userNameText.setText(paymentMethod.getCreditCard().getHolder());
                holder.numberText.setText(paymentMethod.getCreditCard().getPan());
            } else if (paymentMethod.getBankDetails() != null) {
                holder.methodNameText.setText(paymentMethod.getBankDetails().getBank());
                holder.userNameText.setText(paymentMethod.getBankDetails().getHolder());
                holder.numberText.setText(paymentMethod.getBankDetails().getIban());
            } else if (paymentMethod.getType().equals("MNO")) {
                holder.methodNameText.setVisibility(View.GONE);
                holder.userNameText.setVisibility(View.GONE);
                // MNO rows show only the details URL, in the number field.
                holder.numberText.setText(paymentMethod.getUrlToDetails());
                holder.favButton.setVisibility(View.GONE);
            } else {
                // Balance rows join the balance label and the amount with one space in the method
                // name field, so an amount of 5 gives the label followed by " 5".
                holder.methodNameText.setText(String.format("%s %s",
                        context.getString(R.string.text_balance), paymentMethod.getAmount()));

                holder.userNameText.setVisibility(View.GONE);
                holder.numberText.setVisibility(View.GONE);
            }
        }

        return view;
    }
}
