/*
 * Sets the date picker view back to now when the neutral button it is attached to is clicked.
 */
package de.norlalin.htd.android.lib.dialog;

import android.view.View;

import de.norlalin.htd.android.lib.dialog.view.date.DateView;

final class DateResetClickListener implements View.OnClickListener {

  final DateView view;

  DateResetClickListener(DateView view) {
    this.view = view;
  }

  @Override
  public void onClick(View view) {
    this.view.setToNow();
  }

}
