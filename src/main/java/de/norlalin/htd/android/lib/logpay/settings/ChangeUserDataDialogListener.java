/*
 * Handles the positive button of the error dialog in ChangeUserDataFragment: it navigates back
 * unless the fragment is saving, so a failed save leaves the form open.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

class ChangeUserDataDialogListener extends DefaultDialogListener {

    final ChangeUserDataFragment fragment;

    ChangeUserDataDialogListener(ChangeUserDataFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPositiveClick() {
        if(!fragment.saving)
            fragment.goBack();
    }
}
