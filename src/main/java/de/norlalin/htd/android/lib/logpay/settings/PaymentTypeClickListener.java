/*
 * Turns a tap on a payment option title into a payment method id on AddPaymentFragment. PayPal
 * opens the vault confirmation screen at once; every other choice asks LogPayManager whether the
 * user is registered and continues in CheckUserCallback.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.view.View;
import android.widget.AdapterView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.logpay.LogPayManager;
import de.norlalin.htd.android.lib.logpay.payment.paypal.PayPalVaultConfirmFragment;

class PaymentTypeClickListener implements AdapterView.OnItemClickListener {
    final AddPaymentFragment fragment;

    PaymentTypeClickListener(AddPaymentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        String item = (String) adapterView.getItemAtPosition(i);

        // Titles are matched against localized labels; any title that matches none of them falls
        // through to "POSTCC".
        if (item.equals(fragment.getString(R.string.lbl_bez_lev))) {
            fragment.paymentMethodId = "POSTDD";
        } else if (item.equals(fragment.getString(R.string.lbl_bez_prepaid))) {
            fragment.paymentMethodId = "PREPAY";
        } else if (item.equals(fragment.getString(R.string.lbl_paypal))) {
            fragment.paymentMethodId = "DIRECT_PAYMENT_PAYPAL_EXPRESS";
            fragment.switch2Next(new PayPalVaultConfirmFragment(), true);
            // Returns early so no registration check runs for PayPal.
            return;
        } else {
            fragment.paymentMethodId = "POSTCC";
        }

        LogPayManager.getInstance().checkRegistered(fragment.getContext(), new CheckUserCallback(this));
    }
}
