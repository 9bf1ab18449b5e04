/*
 * Delivers the date picked in a DateView to the CalendarCallback stored in the date picker model
 * when OK is pressed.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.DialogInterface;

import de.norlalin.htd.android.lib.callback.CalendarCallback;
import de.norlalin.htd.android.lib.dialog.model.date.DatePickerDialogModel;
import de.norlalin.htd.android.lib.dialog.view.date.DateView;

final class DateConfirmClickListener
    implements DialogInterface.OnClickListener {

  final DatePickerDialogModel model;
  final DateView              view;

  DateConfirmClickListener(DatePickerDialogModel model, DateView view) {
    this.model = model;
    this.view = view;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    // The callback is read from the model at click time; if none was set, pressing OK just closes
    // the dialog.
    CalendarCallback listener = model.getCallback();
    if (listener != null) {
      listener.onDateSelected(view.getSelectedCalendar());
    }
  }

}
