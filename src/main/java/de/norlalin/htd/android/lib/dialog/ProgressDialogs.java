/*
 * Shows a progress dialog holding a ProgressWithLabelView labelled from a string resource, either
 * working or updating. The user cannot cancel it, so callers must keep the returned Dialog and
 * dismiss it themselves.
 */
package de.norlalin.htd.android.lib.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog.Builder;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.util.DialogBuilderUtils;
import de.norlalin.htd.android.lib.ui.view.progress.ProgressWithLabelView;

public final class ProgressDialogs {

  public static Dialog showWorkingDialog(Context context) {
    return createProgressDialog(context, R.string.msg_Working);
  }

  public static Dialog showUpdatingDialog(Context context) {
    return createProgressDialog(context, R.string.msg_Updating);
  }

  @SuppressLint("RestrictedApi")
  private static Dialog createProgressDialog(Context context,
                                             @StringRes int labelResId) {
    ProgressWithLabelView view = new ProgressWithLabelView(context);
    view.setLabel(labelResId);
    Builder dialogBuilder = new Builder(context);
    Builder builder = DialogBuilderUtils.setCustomView(dialogBuilder, view);
    Dialog dialog = builder.create();
    // No buttons are added, so with these flags the dialog stays until code dismisses it.
    dialog.setCanceledOnTouchOutside(false);
    dialog.setCancelable(false);
    dialog.show();
    return dialog;
  }

}
