/*
 * Adds a mode, which defaults to 0, and a CalendarCallback to the base builder. build() is routed
 * to buildDatePickerModel, so the base method also yields a DatePickerDialogModel.
 */
package de.norlalin.htd.android.lib.dialog.model.date;

import de.norlalin.htd.android.lib.callback.CalendarCallback;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;
import de.norlalin.htd.android.lib.dialog.model.DialogModelBuilder;

public final class DatePickerDialogModelBuilder extends DialogModelBuilder {

    int mode = 0;
    CalendarCallback callback;

    @Override
    public DialogModel build() {
        return buildDatePickerModel();
    }

    /**
     * The base setters return DialogModelBuilder, so call this and setCallback before them in a
     * chain.
     */
    public DatePickerDialogModelBuilder setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public DatePickerDialogModelBuilder setCallback(CalendarCallback callback) {
        this.callback = callback;
        return this;
    }

    public DatePickerDialogModel buildDatePickerModel() {
        return new DatePickerDialogModel(this);
    }
}
