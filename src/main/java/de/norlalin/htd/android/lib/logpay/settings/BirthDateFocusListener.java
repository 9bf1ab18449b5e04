/*
 * Opens the birth date picker of the ChangeUserDataFragment it was built with whenever the watched
 * view gains focus, and does nothing when focus is lost.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.view.View;

class BirthDateFocusListener implements View.OnFocusChangeListener {

    final ChangeUserDataFragment fragment;

    BirthDateFocusListener(ChangeUserDataFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View view, boolean isFocused) {
        if(isFocused) {
            fragment.showDatePicker();
        }
    }
}
