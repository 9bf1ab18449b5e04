/*
 * Reports, when the terms dialog's OK button is pressed, whether the user ticked the confirmation
 * in the AgbConfirmedView, and passes that boolean to the caller's callback.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.DialogInterface;

import de.norlalin.htd.android.lib.callback.BooleanCallback;
import de.norlalin.htd.android.lib.ui.view.agb.AgbConfirmedView;

final class AgbAcceptClickListener implements DialogInterface.OnClickListener {

  final BooleanCallback listener;
  final AgbConfirmedView agbView;

  AgbAcceptClickListener(BooleanCallback listener, AgbConfirmedView agbView) {
    this.listener = listener;
    this.agbView = agbView;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    // A null callback is allowed; pressing OK then only closes the dialog.
    if (listener != null) {
      listener.onResult(agbView.isConfirmed());
    }
  }

}
