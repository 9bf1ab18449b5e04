/*
 * Runs when the success info dialog is confirmed and calls the fragment's back handler to navigate
 * back. Nothing happens when the fragment has no back handler.
 */
package de.norlalin.htd.android.lib.abo;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.system.SystemListener;

class BackAfterErrorListener extends DefaultDialogListener {
    private final ActivationResultHandler handler;

    BackAfterErrorListener(ActivationResultHandler handler) {
        super();
        this.handler = handler;
    }

    @Override
    public void onPositiveClick() {
        SystemListener backListener = handler.fragment.getBackButtonHandler();
        if (backListener != null) {
            backListener.onBackPressed();
        }
    }
}
