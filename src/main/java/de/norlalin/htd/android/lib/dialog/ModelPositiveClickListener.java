/*
 * Calls the model listener's onPositiveClick for the OK button of AlertDialogs' OK-only dialog.
 * The listener is looked up at click time, so a model without one just closes.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.DialogInterface;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;

final class ModelPositiveClickListener
    implements DialogInterface.OnClickListener {

  final DialogModel model;

  ModelPositiveClickListener(DialogModel model) {
    this.model = model;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    DefaultDialogListener listener = model.getListener();
    if (listener != null) {
      listener.onPositiveClick();
    }
  }

}
