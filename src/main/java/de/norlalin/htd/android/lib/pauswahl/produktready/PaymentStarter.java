/*
 * Starts a payment for a chosen product from its payment type string and shows the first screen
 * through the activity, which must also implement Navigator or the casts throw ClassCastException.
 * Credit card payments build an argument bundle and, unless an update is required, ask for the
 * phone number first with a CreditCardPinCallback. Otherwise they open the card payment screen at
 * once. MNO payments without a required update and PayPal express payments ask for the phone
 * number with a PaymentFlowCallback. The stored ticket value is passed on as the PIN for card
 * payments.
 */
package de.norlalin.htd.android.lib.pauswahl.produktready;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.logpay.payment.CcDirectPaymentFragment;
import de.norlalin.htd.android.lib.logpay.payment.CheckMobileNumberFragment;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInfo;

public class PaymentStarter {
    private final String ticket;
    private final boolean updateRequired;

    public PaymentStarter(String ticket, boolean updateRequired) {
        this.ticket = ticket;
        this.updateRequired = updateRequired;
    }

    public void startPayment(FragmentActivity activity, PriceInfo product, String ticketData, String paymentType) {
        // A null type throws NullPointerException on the string switch; any unknown string reaches
        // the default toast.
        switch (paymentType)  {
            case "DIRECT_PAYMENT_CREDIT_CARD":
                openPaymentScreen((Activity) activity, product, ticketData, ticket);
                break;
            case "DIRECT_PAYMENT_MNO":
                if (updateRequired)
                    Toast.makeText(activity, R.string.msg_update_app, Toast.LENGTH_SHORT).show();
                else
                    openMnoPayment(activity, "DIRECT_PAYMENT_MNO", product);
                break;
            case "DIRECT_PAYMENT_PAYPAL_EXPRESS":
                // Unlike the MNO case, this type is not blocked by updateRequired.
                openMnoPayment(activity, "DIRECT_PAYMENT_PAYPAL_EXPRESS", product);
                break;
            default:
                Toast.makeText(activity, R.string.msg_update_app, Toast.LENGTH_SHORT).show();
        }
    }

    public void openPaymentScreen(Activity activity, PriceInfo product, String ticketData, String pin) {
        Bundle bundle = buildArguments(product, ticketData, pin);
        Navigator navigator = (Navigator) activity;

        if (!updateRequired) {
            // Ask for the phone number first, then continue with the callback
            CheckMobileNumberFragment fragment = new CheckMobileNumberFragment();
            // ticketData and pin land in the constructor positions named currentPayment and
            // paymentType; the bundle is shared, so the callback can add the entered number to it.
            fragment.setListener(new CreditCardPinCallback(navigator, activity, product, ticketData, pin, bundle));
            navigator.showFragment(fragment);
        } else {
            CcDirectPaymentFragment fragment = new CcDirectPaymentFragment();
            fragment.setArguments(bundle);
            navigator.showFragment(fragment);
        }
    }

    /**
     * Asks for the phone number and continues the given payment type with it.
     */
    private void openMnoPayment(FragmentActivity activity, String paymentType, PriceInfo product) {
        Navigator navigator = (Navigator) activity;
        CheckMobileNumberFragment fragment = new CheckMobileNumberFragment();
        fragment.setListener(new PaymentFlowCallback(activity, navigator, paymentType, product));
        navigator.showFragment(fragment);
    }

    @NonNull
    private Bundle buildArguments(PriceInfo product, String ticketData, String pin) {
        Bundle bundle = new Bundle();
        if (product != null) {
            bundle.putString("currency", product.getCurrency());
            bundle.putString("price", product.getPrice());
        }
        bundle.putString("ticket", ticketData);
        // Example: a pin of null or "" leaves the key out, so the bundle holds only "ticket", plus
        // "currency" and "price" when a product is given.
        if (!TextUtils.isEmpty(pin))
            bundle.putString("pin", pin);
        return bundle;
    }
}
