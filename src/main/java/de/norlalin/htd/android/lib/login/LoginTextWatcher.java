/*
 * Re-evaluates the login button after every edit of either field. It enables the button only when
 * the mobile field has more than 9 characters and the PIN at least 4, and reads both fields from
 * the fragment each time.
 */
package de.norlalin.htd.android.lib.login;

import android.text.Editable;

import de.norlalin.htd.android.lib.ui.textwatcher.TextWatcherAdapter;

/**
 * Text watcher used to watch changes on the user input
 */
class LoginTextWatcher extends TextWatcherAdapter {
    /** Instance of the parent login */
    final LoginFragment loginFragment;

    /**
     * Constructor to save the parent login
     * @param loginFragment Parent login
     */
    LoginTextWatcher(final LoginFragment loginFragment) {
        this.loginFragment = loginFragment;
    }

    @SuppressWarnings("PMD.EmptyMethodInAbstractClassShouldBeAbstract")
    @Override
    public void afterTextChanged(final Editable s) {
        // Example: a 10-digit number with a 4-digit PIN enables the button, while 9 digits disable
        // it.
        if (loginFragment.mobileInput.getText().length() > 9 && loginFragment.pinInput.getText().length() >= 4) {
            loginFragment.setLoginButtonEnabled(true);
        } else {
            loginFragment.setLoginButtonEnabled(false);
        }
    }
}
