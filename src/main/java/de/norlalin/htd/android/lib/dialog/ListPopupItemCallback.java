/*
 * Passes a list item selection on to the wrapped listener after dismissing the dialog that holds
 * the list. The popup therefore closes on the first selection, before the caller reacts to it.
 */
package de.norlalin.htd.android.lib.dialog;

import android.support.v7.app.AlertDialog;

import de.norlalin.htd.android.lib.ui.view.listpopup.PopupSelectListener;

final class ListPopupItemCallback implements PopupSelectListener {

    final AlertDialog dialog;
    final PopupSelectListener callback;

    ListPopupItemCallback(final AlertDialog dialog, final PopupSelectListener callback) {
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onItemSelected(final String item, final String index) {
        dialog.dismiss();
        callback.onItemSelected(item, index);
    }
}
