/*
 * Positive-button handler for AlertDialogs' optional dialogs. It fetches the model's
 * DialogListener when clicked and calls onPositiveClick; if none is set, the dialog only closes.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.DialogInterface;

import de.norlalin.htd.android.lib.dialog.listener.DialogListener;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;

final class OptionalPositiveClickListener
    implements DialogInterface.OnClickListener {

  final DialogModel model;

  OptionalPositiveClickListener(DialogModel model) {
    this.model = model;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    DialogListener listener = model.getListener();
    if (listener != null) {
      listener.onPositiveClick();
    }
  }

}
