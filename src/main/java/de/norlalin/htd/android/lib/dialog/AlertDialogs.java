/*
 * Turns a DialogModel into a shown AlertDialog with one of three button layouts: OK only, Cancel
 * only, or the model's own positive and negative labels. All three share createBaseBuilder for
 * title, message and icon. Button presses go back to the model's listener through small
 * click-listener classes that look the listener up only when clicked.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.dialog.model.DialogModel;
import de.norlalin.htd.android.lib.dialog.util.DialogBuilderUtils;

final class AlertDialogs {

  static AlertDialog showPositiveDialog(Context context, DialogModel model) {
    AlertDialog dialog = createBaseBuilder(context, model)
        .setPositiveButton(android.R.string.ok,
                           new ModelPositiveClickListener(model))
        .create();
    dialog.show();
    return dialog;
  }

  static void showNegativeDialog(Context context, DialogModel model) {
    AlertDialog dialog = createBaseBuilder(context, model)
        .setNegativeButton(android.R.string.cancel,
                           new ModelNegativeClickListener(model))
        .create();
    dialog.show();
  }

  /**
   * Shows nothing and returns null when the model has neither a non-empty message string nor a
   * non-zero message resource, so callers must handle a null result.
   */
  static AlertDialog showOptionalDialog(Context context, DialogModel model) {
    boolean messageIsEmpty = TextUtils.isEmpty(model.getMessage());
    boolean hasMessageResId = model.getMessageRes() != 0;
    AlertDialog dialog = null;
    if (!messageIsEmpty || hasMessageResId) {
      dialog = createPositiveNegativeBuilder(context, model).create();
      dialog.show();
    }
    return dialog;
  }

  private static Builder createPositiveNegativeBuilder(Context context,
                                                       DialogModel model) {
    return createBaseBuilder(context, model)
        .setPositiveButton(model.getPositiveTextRes(), new OptionalPositiveClickListener(model))
        .setNegativeButton(model.getNegativeTextRes(), null);
  }

  static Builder createBaseBuilder(Context context, DialogModel model) {
    Builder builder = new Builder(context);
    DialogBuilderUtils.applyTitle(builder, model);
    DialogBuilderUtils.applyMessage(builder, model);
    builder.setIcon(model.getIconRes());
    return builder;
  }

}
