/*
 * Re-checks the PIN request form on each checkbox change and enables submit only when it is valid.
 */
package de.norlalin.htd.android.lib.ui;

import android.widget.CompoundButton;

class TermsCheckListener implements CompoundButton.OnCheckedChangeListener {

    final RequestPinFragment fragment;

    TermsCheckListener(RequestPinFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        fragment.submitButton.setEnabled(fragment.isFormValid());
    }
}
