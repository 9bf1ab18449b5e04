/*
 * Lists payment option titles, given as plain strings, for AddPaymentFragment, each row showing
 * the title and a logo. getView inflates a fresh row on every call and picks the PayPal logo when
 * the title equals the fragment's PayPal label, the other logo otherwise.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;

class PaymentOptionAdapter extends BaseAdapter {
    final AddPaymentFragment fragment;

    private ArrayList options;

    PaymentOptionAdapter(AddPaymentFragment fragment, ArrayList options) {
        super();
        this.fragment = fragment;

        this.options = options;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    public String getOption(int index) {
        // Options must be Strings; the raw list entry is cast on each read.
        return (String) options.get(index);
    }

    @Override
    public Object getItem(int index) {
        return getOption(index);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.item_payment_option, null);

        AppCompatImageView letterImage = view.findViewById(R.id.image_powered);
        TextView txtTitle = view.findViewById(R.id.txt_title);
        String paymentTitle = getOption(position);
        txtTitle.setText(paymentTitle);

        // Compared against the localized PayPal label, so titles must come from the same string
        // resources to match.
        letterImage.setImageResource(paymentTitle.equals(fragment.getString(R.string.lbl_paypal)) ? R.drawable.ic_paypal_logo : R.drawable.ic_logpay_logo);

        return view;
    }
}
