/*
 * Calls the model listener's onNegativeClick for the Cancel button of AlertDialogs' Cancel-only
 * dialog. The listener is looked up at click time, so a model without one just closes.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.DialogInterface;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;

final class ModelNegativeClickListener
    implements DialogInterface.OnClickListener {

  final DialogModel model;

  ModelNegativeClickListener(DialogModel model) {
    this.model = model;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    DefaultDialogListener listener = model.getListener();
    if (listener != null) {
      listener.onNegativeClick();
    }
  }

}
