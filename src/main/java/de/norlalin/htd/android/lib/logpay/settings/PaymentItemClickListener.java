/*
 * Opens an edit-mode PaymentMethodsFragment for the tapped payment method.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.view.View;
import android.widget.AdapterView;

import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethod;

class PaymentItemClickListener implements AdapterView.OnItemClickListener {
    final PaymentMethodsFragment fragment;
    PaymentItemClickListener(PaymentMethodsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PaymentMethod thisItem = (PaymentMethod) parent.getItemAtPosition(position);

        // Items of type MNO can't be opened; taps on them are ignored.
        if (!thisItem.getType().equals("MNO")) {
            fragment.switch2Next(PaymentMethodsFragment.newInstance(thisItem));
        }
    }
}
