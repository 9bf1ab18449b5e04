/*
 * Forwards a dialog button press to a DefaultDialogListener's onNegativeClick, and does nothing
 * when no listener was supplied; the entitlement dialog's cancel button uses it.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.DialogInterface;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

final class DialogNegativeClickListener
    implements DialogInterface.OnClickListener {

  final DefaultDialogListener listener;

  DialogNegativeClickListener(DefaultDialogListener listener) {
    this.listener = listener;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (listener != null) {
      listener.onNegativeClick();
    }
  }

}
