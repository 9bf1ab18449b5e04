/*
 * List adapter for the payment options: it shows each label and hides the powered-by image on rows
 * where it does not apply.
 */
package de.norlalin.htd.android.lib.logpay.payment;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.norlalin.htd.android.lib.R;

class PaymentOptionAdapter extends ArrayAdapter {
    private final PaymentOptionsFragment fragment;

    PaymentOptionAdapter(PaymentOptionsFragment fragment, Context context, int resource, int textViewResourceId, String[] array) {
        super(context, resource, textViewResourceId, array);
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        String item = (String) getItem(position);
        // The image stays only on the card-direct row, and only while the new payment flow is
        // enabled. A null item also keeps it; every other row has it hidden.
        if (!fragment.newLogPayEnabled || (item != null && !item.equals(fragment.getString(R.string.lbl_kk_direct)))) {
            View image = view.findViewById(R.id.image_powered);
            image.setVisibility(View.GONE);
        }
        return view;
    }
}
