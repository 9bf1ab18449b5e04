/*
 * Continues a payment of type "DIRECT_PAYMENT_MNO" or "DIRECT_PAYMENT_PAYPAL_EXPRESS" after the
 * phone-number check screen reports back, as the listener that PaymentStarter.openMnoPayment
 * registers. On success the check screen is popped and a PIN login opens with navigation target
 * "back". On error the next screen depends on the type string. The MNO type pops the check screen
 * and opens the PIN request screen with the number under "mobile_number". The PayPal express type
 * keeps the check screen on the stack and opens the card payment screen with number, mode,
 * currency and total price text.
 */
package de.norlalin.htd.android.lib.pauswahl.produktready;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.logpay.payment.CcDirectPaymentFragment;
import de.norlalin.htd.android.lib.logpay.payment.PaymentCallback;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginBundleBuilder;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInfo;
import de.norlalin.htd.android.lib.ui.RequestPinFragment;

/**
 * Continues the MNO or PayPal payment after the phone number has been checked.
 */
class PaymentFlowCallback implements PaymentCallback {
    final FragmentActivity activity;
    final Navigator navigator;
    final String paymentType;
    final PriceInfo product;

    PaymentFlowCallback(FragmentActivity activity, Navigator navigator, String paymentType, PriceInfo product) { 
        this.activity = activity;
        this.navigator = navigator;
        this.paymentType = paymentType;
        this.product = product;
    }

    @Override
    public void onSuccess(String phoneNumber) {
        LoginFragment loginFragment = LoginFragment.newInstance(new LoginBundleBuilder()
                        .withMsg(activity.getString(R.string.msg_login_with_pin))
                        .withTel(phoneNumber).withNavTo("back").build());

        // Popping before showing makes the login replace the check screen instead of stacking on
        // top of it.
        activity.getSupportFragmentManager().popBackStack();
        navigator.showFragment(loginFragment);
    }

    @Override
    public void onError(String phoneNumber) {
        Bundle bundle = new Bundle();
        Fragment fragment = null;

        if (paymentType.equals("DIRECT_PAYMENT_MNO")) {
            bundle.putString("mobile_number", phoneNumber);
            fragment = new RequestPinFragment();
            activity.getSupportFragmentManager().popBackStack();
        }
        else if (paymentType.equals("DIRECT_PAYMENT_PAYPAL_EXPRESS")) {
            bundle.putString("number", phoneNumber);
            bundle.putInt("mode", 1);
            bundle.putString("currency", product.getCurrency());
            // Uses the total price text, whereas PaymentStarter.buildArguments puts getPrice under
            // the same "price" key.
            bundle.putString("price", product.getTotalPriceText());
            fragment = new CcDirectPaymentFragment();
        }

        fragment.setArguments(bundle);
        navigator.showFragment(fragment);
    }
}
