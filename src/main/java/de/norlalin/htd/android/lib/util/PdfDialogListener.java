/*
 * Dialog listener whose positive button tells the owning PdfWebViewClient to start the intent it
 * stored before it showed the dialog.
 */
package de.norlalin.htd.android.lib.util;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

class PdfDialogListener extends DefaultDialogListener {
    final PdfWebViewClient owner;

    PdfDialogListener(PdfWebViewClient owner) {
        this.owner = owner;
    }

    @Override
    public void onPositiveClick() {
        owner.launchPendingIntent();
    }
}
