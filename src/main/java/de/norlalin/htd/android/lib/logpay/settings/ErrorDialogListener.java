/*
 * Sends the user back through the fragment's back-button handler when the error dialog's positive
 * button is pressed, if such a handler exists.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.system.SystemListener;

class ErrorDialogListener extends DefaultDialogListener {

	final ChangeUserKmFragment FRAGMENT;
	
	ErrorDialogListener(ChangeUserKmFragment fragment) {
		FRAGMENT = fragment;
	}
	
	@Override
	public void onPositiveClick() {
		SystemListener listener = FRAGMENT.getBackButtonHandler();
        if (listener != null) {
            listener.onBackPressed();
        }
	}
}
