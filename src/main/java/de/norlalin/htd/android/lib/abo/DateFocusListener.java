package de.norlalin.htd.android.lib.abo;

import android.view.View;

/**
 * Opens a date dialog in case the edit field gets focus
 */
class DateFocusListener implements View.OnFocusChangeListener {
    /**
     * Opens the birthday picker when focus arrives, not when it leaves.
     */
    final AboRegisterFragment fragment;

    DateFocusListener(AboRegisterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            fragment.showBirthdayPicker();
        }
    }
}
