/*
 * Shows PIN dialogs for saving, entering, explaining and changing a PIN. Each public method fills
 * a PinDialogModel with dialog type, operation, callback, cancelability and texts. showPinDialog
 * turns that model into an AlertDialog holding a PinDialogView. OK gets PinConfirmClickListener
 * after create(), which validates, optionally stores, reports and dismisses; Cancel has no handler
 * and just closes.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.StringCallback;
import de.norlalin.htd.android.lib.callback.StringPairCallback;
import de.norlalin.htd.android.lib.dialog.model.pin.PinDialogModel;
import de.norlalin.htd.android.lib.dialog.model.pin.PinDialogModelBuilder;
import de.norlalin.htd.android.lib.dialog.util.DialogBuilderUtils;
import de.norlalin.htd.android.lib.dialog.view.pin.PinDialogView;

public final class PinDialogs {

  public static void showChangePinDialog(Context context,
                                         StringPairCallback listener) {
    // Operation 1 turns on the confirmation fields and confirm mode, and the StringPairCallback
    // later receives the entered and the new PIN.
    PinDialogModel model = (PinDialogModel) new PinDialogModelBuilder()
        .setDialogType(1)
        .setOperation(1)
        .setCallback(listener)
        .setCancelable(true)
        .setTitleRes(R.string.menu_PinAendern)
        .setMessageRes(R.string.message_PIN_aendern)
        .build();
    showPinDialog(context, model);
  }

  public static void showPinExplanationDialog(Context context,
                                              StringCallback listener) {
    PinDialogModel model = (PinDialogModel) new PinDialogModelBuilder()
        .setDialogType(2)
        .setCallback(listener)
        .setCancelable(true)
        .setTitleRes(R.string.pin_expl)
        .build();
    showPinDialog(context, model);
  }

  public static void showSavePinDialog(Context context,
                                       StringCallback listener) {
    PinDialogModel model = (PinDialogModel) new PinDialogModelBuilder()
        .setDialogType(0)
        .setCallback(listener)
        .setCancelable(true)
        .setTitleRes(R.string.menu_PinSpeichern)
        .setMessageRes(R.string.message_PIN_speichern)
        .build();
    showPinDialog(context, model);
  }

  public static void showEnterPinDialog(Context context,
                                        StringCallback listener) {
    // Same type 0 as the save dialog, but not cancelable, so back and outside taps do not close
    // it; only Cancel or a valid PIN does.
    PinDialogModel model = (PinDialogModel) new PinDialogModelBuilder()
        .setDialogType(0)
        .setCallback(listener)
        .setCancelable(false)
        .setTitleRes(R.string.enter_pin_dialog_title)
        .build();
    showPinDialog(context, model);
  }

  private static void showPinDialog(final Context context,
                                    final PinDialogModel model) {

    final PinDialogView view = new PinDialogView(context);
    view.setType(model.getDialogType());
    // confirmMode is set only for operation 1. Operation 2 also shows the confirmation fields but
    // leaves storing to the checkbox.
    final boolean confirmMode =
        (model.getOperation() == 1);
    if (confirmMode || model.getOperation() == 2) {
      view.showConfirmation();
    }

    Builder builder = new Builder(context);
    DialogBuilderUtils.applyTitle(builder, model);
    DialogBuilderUtils.applyMessage(builder, model);
    // OK is registered with a null listener so that the button exists; its real handler is
    // attached after create().
    builder.setPositiveButton(android.R.string.ok, null)
           .setNegativeButton(android.R.string.cancel, null);
    DialogBuilderUtils.setCustomView(builder, view)
                      .setCancelable(model.isCancelable());

    // The positive listener is attached after create() because it needs the dialog in order to
    // dismiss it.
    AlertDialog dialog = builder.create();
    DialogBuilderUtils.setPositiveClickListener(dialog,
                         new PinConfirmClickListener(view,
                                                     confirmMode,
                                                     model,
                                                     dialog));
    dialog.show();
  }

}
