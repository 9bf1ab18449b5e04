/*
 * Listens for the fingerprint activation dialog. On its positive button it passes the stored
 * navigation outcome to LoginFragment.handleResult. The field named pin receives the navTo value
 * from onDataAvailable.
 */
package de.norlalin.htd.android.lib.login;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

/**
 * Listener for the dialog's positive button; continues the navigation after login.
 */
class PinConfirmListener extends DefaultDialogListener {
    /** Instance of the parent login */
    final LoginFragment loginFragment;

    /** Navigation target after the login */
    final String pin;

    /**
     * @param loginFragment Parent login
     * @param pin Navigation target after the login
     */
    PinConfirmListener(final LoginFragment loginFragment, final String pin) {
        this.loginFragment = loginFragment;
        this.pin = pin;
    }

    /** The Ok-Button was pressed: Call the regarded function. */
    @Override
    public void onPositiveClick() {
        // Nothing navigates unless this button is pressed.
        loginFragment.handleResult(pin);
    }
}
