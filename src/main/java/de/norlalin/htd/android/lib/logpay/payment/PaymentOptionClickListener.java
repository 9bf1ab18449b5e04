/*
 * Routes a tap on a payment option to its next screen by comparing the row's label with string
 * resources. Login opens a PIN login that navigates back, and registration moves the navigator's
 * back stack. Card direct opens one of two card fragments, and mobile billing opens a number
 * check.
 */
package de.norlalin.htd.android.lib.logpay.payment;

import android.view.View;
import android.widget.AdapterView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.CreditCardPurchaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginBundleBuilder;

class PaymentOptionClickListener implements AdapterView.OnItemClickListener {
    final PaymentOptionsFragment fragment;

    PaymentOptionClickListener(PaymentOptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView parent, final View view, int position, long id) {
        // Matching uses the displayed labels, so these strings must stay distinct and identical to
        // those PaymentOptionsFragment adds.
        String value = (String) parent.getItemAtPosition(position);
        if (value.equals(fragment.getString(R.string.btn_login))) {
            fragment.switch2Next(LoginFragment.newInstance(new LoginBundleBuilder()
                    .withMsg(fragment.getString(R.string.msg_login_with_pin))
                    .withNavTo("back")
                    .build()), true);
        } else if (value.equals(fragment.getString(R.string.polish_command_registrieren))) {
            // Registration: the navigation opens the login options screen as the registration (880).
            final Navigator handler = fragment.getNavigationHandler();
            if (handler != null) {
                handler.setBackStackMode(R.id.login_options_screen);
            }
        } else if (value.equals(fragment.getString(R.string.lbl_kk_direct))) {
            BaseFragment newFragment;
            // The new-flow flag picks the fragment. Either one gets the option screen's own
            // arguments, so values it received, such as currency, are passed on.
            if (fragment.newLogPayEnabled) {
                newFragment = new CcDirectPaymentFragment();
            } else {
                newFragment = new CreditCardPurchaseFragment();
            }
            newFragment.setArguments(fragment.getArguments());
            fragment.switch2Next(newFragment);

        } else if (value.equals(fragment.getString(R.string.lbl_mobile_billing))) {
            CheckMobileNumberFragment InputFragment = new CheckMobileNumberFragment();
            // The listener is given this click listener, not the fragment.
            InputFragment.setListener(new BackHandlingPaymentListener(this));
            fragment.switch2Next(InputFragment);

        }
    }
}
