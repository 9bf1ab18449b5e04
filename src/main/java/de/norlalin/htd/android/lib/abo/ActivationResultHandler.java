/*
 * Turns the activation callback into dialogs. On success, an info dialog shows the server message,
 * and confirming it navigates back through BackAfterErrorListener. On error, an error dialog shows
 * the message, which may be null, plus a generic try-later detail. The fragment field is
 * package-private so the listener can reach it.
 */
package de.norlalin.htd.android.lib.abo;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;

/**
 * handles the activation result
 */
class ActivationResultHandler implements ActivationCallback {
    final AboRegisterFragment fragment;

    ActivationResultHandler(AboRegisterFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onSuccess(String message) {
        InfoDialogs.showInfo(fragment.getContext(), message, new BackAfterErrorListener(this)
        );
    }

    @Override
    public void onError(String message) {
        ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder().setContext(fragment.getActivity())
                .setTitle("RegisterActivateAbo")
                .setMessage(message)
                .setDetails(fragment.getString(R.string.err_msg_please_try_later))
                .build());
    }
}
