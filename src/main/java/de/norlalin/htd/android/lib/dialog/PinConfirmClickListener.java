/*
 * Handles the OK button of a PIN dialog. Once the view accepts the entered PIN, the listener may
 * store it in GlobalSettings, hands it to whichever callback the model carries, and closes the
 * dialog. An invalid PIN leaves the dialog open, because dismissal happens only inside the valid
 * branch.
 */
package de.norlalin.htd.android.lib.dialog;

import android.support.v7.app.AlertDialog;
import android.view.View;

import de.norlalin.htd.android.lib.callback.StringCallback;
import de.norlalin.htd.android.lib.callback.StringPairCallback;
import de.norlalin.htd.android.lib.dialog.model.pin.PinDialogModel;
import de.norlalin.htd.android.lib.dialog.view.pin.PinDialogView;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.sys4.lib.Md5Digest;

final class PinConfirmClickListener implements View.OnClickListener {

  final PinDialogView  view;
  /**
   * True for the change-PIN operation; it leads to the store check even when the store box is
   * unticked.
   */
  final boolean        confirmMode;
  final PinDialogModel model;
  final AlertDialog    dialog;

  PinConfirmClickListener(PinDialogView view, boolean confirmMode,
                          PinDialogModel model, AlertDialog dialog) {
    this.view = view;
    this.confirmMode = confirmMode;
    this.model = model;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    if (view.isPinValid(GlobalSettings.getVersionCallback())) {

      String pin = view.getPin();

      // PIN nur speichern, wenn ihr Hash mit dem gespeicherten Wert übereinstimmt
      if (view.isStorePinChecked() || confirmMode) {
        Md5Digest md5 = new Md5Digest(pin);
        if (md5.getDigest().equals(GlobalSettings.getSversionCode())) {
          GlobalSettings.storePin(pin);
        }
      }

      // The text callback has priority: if both are set, only onText runs. The pair callback gets
      // the entered PIN and the view's new PIN. Callbacks receive the PIN whether or not it was
      // stored.
      StringCallback textListener = model.getStringCallback();
      StringPairCallback pairListener = model.getStringPairCallback();
      if (textListener != null) {
        textListener.onText(pin);
      }
      else if (pairListener != null) {
        pairListener.onPair(pin, view.getNewPin());
      }
      dialog.dismiss();
    }

  }

}
