/*
 * Continues a credit card payment once the phone-number check screen reports back, as the listener
 * that PaymentStarter.openPaymentScreen registers with the navigator, activity, price data, two
 * strings and the argument bundle it built. On success the user goes to a PIN login that carries
 * currency, price and both strings forward in a NavigationInfo with navigation target "ccd". On
 * error the check screen is left and the card payment screen opens with that same bundle plus the
 * entered number.
 */
package de.norlalin.htd.android.lib.pauswahl.produktready;

import android.app.Activity;
import android.os.Bundle;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.logpay.payment.CcDirectPaymentFragment;
import de.norlalin.htd.android.lib.logpay.payment.PaymentCallback;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginBundleBuilder;
import de.norlalin.htd.android.lib.navigation.model.NavigationInfo;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInfo;

/**
 * Continues the credit card payment after the phone number has been checked.
 */
class CreditCardPinCallback implements PaymentCallback {

    final Activity activity;
    final Navigator navigator;
    final PriceInfo product;
    final String currentPayment;
    final String paymentType;
    final Bundle bundle;

    CreditCardPinCallback(Navigator navigator, Activity activity, PriceInfo product, String currentPayment, String paymentType, Bundle bundle) { 
        this.navigator = navigator;
        this.activity = activity;
        this.product = product;
        this.currentPayment = currentPayment;
        this.paymentType = paymentType;
        this.bundle = bundle;
    }

    @Override
    public void onSuccess(String phoneNumber) {
        LoginBundleBuilder builder = new LoginBundleBuilder()
                .withMsg(activity.getString(R.string.msg_login_with_pin))
                .withTel(phoneNumber).withNavTo("ccd")
                .withCcd(new NavigationInfo(product.getCurrency(),
                                product.getPrice(),
                                currentPayment,
                                paymentType));

        navigator.showFragmentWithBackStack(LoginFragment.newInstance(builder.build()), true);
    }

    @Override
    public void onError(String phoneNumber) {
        // Go back and open the credit card payment with the phone number filled in
        activity.onBackPressed();
        // Writes into the bundle received from the constructor, not a copy, so the caller's bundle
        // gains the "number" key as well.
        bundle.putString("number", phoneNumber);

        CcDirectPaymentFragment ccFragment = new CcDirectPaymentFragment();
        ccFragment.setArguments(bundle);
        navigator.showFragment(ccFragment);
    }

}
