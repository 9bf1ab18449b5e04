/*
 * Shows general-purpose dialogs: an upload success notice, a delete confirmation and an
 * entitlement prompt. The first two describe themselves through DialogModel builders and go
 * through AlertDialogs. The entitlement dialog builds its AlertDialog directly from an
 * EntitlementDialogModel and wires both buttons straight to the DefaultDialogListener.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;
import de.norlalin.htd.android.lib.dialog.model.DialogModelBuilder;
import de.norlalin.htd.android.lib.dialog.model.date.DatePickerDialogModelBuilder;
import de.norlalin.htd.android.lib.dialog.model.entitlement.EntitlementDialogModel;
import de.norlalin.htd.android.lib.dialog.util.DialogBuilderUtils;
import de.norlalin.htd.android.lib.util.StringUtils;

public final class CommonDialogs {

  public static void showUploadSuccessDialog(Context context,
                                             DefaultDialogListener listener) {
    // The success text is a format string filled in with the result of
    // StringUtils.getCurrentDate().
    String message = context.getString(R.string.ent_upload_success_msg,
                                       StringUtils.getCurrentDate());
    DialogModel model = new DialogModelBuilder()
        .setTitleRes(R.string.title_Informations)
        .setMessage(message)
        .setListener(listener)
        .build();
    // OK calls the listener's onPositiveClick; a null listener is tolerated.
    AlertDialogs.showPositiveDialog(context, model);
  }

  public static void showDeleteConfirmDialog(Context context,
                                             DefaultDialogListener listener) {
    DialogModel m = new DatePickerDialogModelBuilder()
        .setTitleRes(R.string.title_Informations)
        .setMessageRes(R.string.ent_delete_confirm)
        .setPositiveTextRes(R.string.polish_command_delete)
        .setListener(listener)
        .build();
    // showOptionalDialog shows this dialog because a message resource is set. The delete button
    // notifies the listener, while the negative button only closes the dialog.
    AlertDialogs.showOptionalDialog(context, m);
  }

  public static void showEntitlementDialog(Context context,
                                           String entitlementName,
                                           DefaultDialogListener listener) {
    EntitlementDialogModel model = new EntitlementDialogModel(context,
                                                              entitlementName);
    final DialogInterface.OnClickListener
        positiveClickListener = new DialogPositiveClickListener(listener);
    final DialogInterface.OnClickListener
        negativeClickListener = new DialogNegativeClickListener(listener);
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    DialogBuilderUtils.applyTitle(builder, model);
    DialogBuilderUtils.applyMessage(builder, model);
    // Unlike the model-based dialogs, no icon is set here, and the cancel button does reach the
    // listener through onNegativeClick.
    builder.setPositiveButton(model.getPositiveTextRes(),
                              positiveClickListener)
           .setNegativeButton(model.getNegativeTextRes(),
                              negativeClickListener)
           .create()
           .show();
  }

}
