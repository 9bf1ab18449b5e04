/*
 * Handles the confirm button of the registration success dialog by switching to LoginFragment with
 * the entered mobile number and a PIN-sent message.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginBundleBuilder;
import de.norlalin.htd.android.lib.util.StringUtils;

class RegisterConfirmListener extends DefaultDialogListener {
    final RegisterUserFragment fragment;
    final String mobileNumber;

    RegisterConfirmListener(RegisterUserFragment fragment, String mobileNumber) {
        this.fragment = fragment;
        this.mobileNumber = mobileNumber;
    }

    @Override
    public void onPositiveClick() {
        // A null bundle short-circuits to goHome, so getStartPoint is never called on null; goHome
        // sends the navigation target "home" with an empty start point, otherwise "byname" with
        // the bundle's start point.
        boolean goHome = (fragment.registrationBundle == null || StringUtils.isEmpty(fragment.registrationBundle.getStartPoint()));

        LoginBundleBuilder builder = new LoginBundleBuilder()
                .withMsg(fragment.getString(R.string.lbl_pin_eingeben_gesendet))
                .withTel(mobileNumber)
                .withNavTo(goHome ? "home" : "byname")
                .withStartPoint(goHome ? "" : fragment.registrationBundle.getStartPoint());

        fragment.switch2Next(LoginFragment.newInstance(builder.build()));
    }
}
