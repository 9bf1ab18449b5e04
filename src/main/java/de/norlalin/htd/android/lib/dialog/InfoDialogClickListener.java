/*
 * Handles the positive button of the dialogs built by InfoDialogPresenter. It reports the dialog's
 * key to the validating callback and then notifies the model's listener.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.DialogInterface;

import de.norlalin.htd.android.lib.callback.ValidatingCallback;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.info.InfoDialogModel;
import de.norlalin.htd.android.lib.dialog.view.info.InfoDialogView;

final class InfoDialogClickListener implements DialogInterface.OnClickListener {

    final ValidatingCallback callback;
    final InfoDialogView view;
    final InfoDialogModel infoDialogModel;

    InfoDialogClickListener(final ValidatingCallback callback, final InfoDialogView view, final InfoDialogModel infoDialogModel) {
        this.callback = callback;
        this.view = view;
        this.infoDialogModel = infoDialogModel;
    }
    
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (callback != null) {
            // The key is passed only when "don't show again" is checked, otherwise null.
            // ValidationCallback ignores null, so an unchecked box sets no flag.
            callback.onSelect(view.isDontShowAgainChecked() ? infoDialogModel.getText() : null);
        }
        // The listener runs even when no callback is set.
        final DefaultDialogListener listener = infoDialogModel.getListener();
        if (listener != null) {
            listener.onPositiveClick();
        }
    }
}
