/*
 * Forwards a dialog button press to a DefaultDialogListener's onPositiveClick. With a null
 * listener the press only closes the dialog, as in the entitlement dialog.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.DialogInterface;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

final class DialogPositiveClickListener
    implements DialogInterface.OnClickListener {

  final DefaultDialogListener listener;

  DialogPositiveClickListener(DefaultDialogListener listener) {
    this.listener = listener;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    if (listener != null) {
      listener.onPositiveClick();
    }
  }

}
