/*
 * Handles confirmation of the dialog shown after a new PIN was requested. It moves from the
 * PIN-forgotten screen to the login screen, passing a message, a "home" navigation target and a
 * flag that hides the registration button.
 */
package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginBundleBuilder;

class PinResetPositiveListener extends DefaultDialogListener {
    final PinForgottenFragment owner;

    PinResetPositiveListener(PinForgottenFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onPositiveClick() {
        this.owner.switch2Next(LoginFragment.newInstance(
                new LoginBundleBuilder()
                        .withMsg(this.owner.getString(R.string.lbl_pin_eingeben_gesendet))
                        .withNavTo("home")
                        .withNeedShowRegButton(false).build()));
    }
}
