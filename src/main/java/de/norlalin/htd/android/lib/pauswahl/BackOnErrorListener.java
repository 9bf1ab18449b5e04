/*
 * Dialog listener that, on a positive click, calls onBackPressed on the back-button handler of a
 * ProductReadyFragment2, but only when a handler is registered and the stored error response has
 * code 10.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.network.ErrorInfo;
import de.norlalin.htd.android.lib.system.SystemListener;

class BackOnErrorListener extends DefaultDialogListener {
    final ProductReadyFragment2 fragment;
    final ErrorInfo response;

    BackOnErrorListener(ProductReadyFragment2 fragment, ErrorInfo response) {
        this.fragment = fragment;
        this.response = response;
    }

    @Override
    public void onPositiveClick() {
        SystemListener openDialogListener = fragment.getBackButtonHandler();
        if(openDialogListener != null) {
            // For any other error code the positive click does nothing beyond the dialog's own
            // handling.
            if(response.getCode() == 10) {
                openDialogListener.onBackPressed();
            }
        }
    }
}
