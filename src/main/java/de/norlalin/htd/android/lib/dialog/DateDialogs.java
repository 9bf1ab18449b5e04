/*
 * Shows a date picker dialog. A DatePickerDialogModel is built from a date type and a callback,
 * its DatePickerConfig configures a DateView, and OK passes the selected Calendar to the callback.
 * The date type also picks the dialog title. When the config asks for leading days, an extra
 * neutral button resets the view to the current date.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.CalendarCallback;
import de.norlalin.htd.android.lib.dialog.model.date.DatePickerConfig;
import de.norlalin.htd.android.lib.dialog.model.date.DatePickerDialogModel;
import de.norlalin.htd.android.lib.dialog.model.date.DatePickerDialogModelBuilder;
import de.norlalin.htd.android.lib.dialog.util.DialogBuilderUtils;
import de.norlalin.htd.android.lib.dialog.view.date.DateView;

public final class DateDialogs {

  public static AlertDialog showDateDialog(Context context,
                                           int dateType,
                                           CalendarCallback listener) {
    DatePickerDialogModel model = (DatePickerDialogModel) new DatePickerDialogModelBuilder()
        .setMode(dateType)
        .setCallback(listener)
        .setTitleRes(getDateTitleRes(dateType))
        .build();
    // The returned dialog is already shown; the caller can keep it to dismiss it later.
    return createDateDialog(context, model);
  }

  private static AlertDialog createDateDialog(Context context,
                                              DatePickerDialogModel model) {
    DateView view = new DateView(context);
    DatePickerConfig config = model.getConfig();
    view.setParameters(config);
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    DialogBuilderUtils.applyTitle(builder, model);
    DialogBuilderUtils.applyMessage(builder, model);
    builder.setView(view)
           .setPositiveButton(android.R.string.ok,
                              new DateConfirmClickListener(model, view))
           .setNegativeButton(android.R.string.cancel, null);
    // The neutral button must be declared on the builder before create() so the dialog has it. Its
    // handler is a View.OnClickListener, so it is attached to the created dialog further down.
    if (config.isShowLeadingDays()) {
      builder.setNeutralButton(R.string.lbl_Jetzt, null);
    }
    AlertDialog dialog = builder.create();
    if (config.isShowLeadingDays()) {
      DateResetClickListener listener = new DateResetClickListener(view);
      DialogBuilderUtils.setNeutralClickListener(dialog, listener);
    }
    dialog.show();
    return dialog;
  }

  @StringRes
  private static int getDateTitleRes(int dateType) {
    int res;
    // Maps the date type to a title: 1 and 2 both give lbl_GueltigBis, 3 gives title_Abfahrt, 4
    // gives title_Ankunft. Any other value yields 0, which is passed on as the title resource.
    switch (dateType) {
      case 0:
        res = R.string.lbl_geburtsdatum;
        break;
      case 1:
      case 2:
        res = R.string.lbl_GueltigBis;
        break;
      case 3:
        res = R.string.title_Abfahrt;
        break;
      case 4:
        res = R.string.title_Ankunft;
        break;
      default:
        res = 0;
        break;
    }
    return res;
  }

}
