/*
 * Extends DialogModel with a CalendarCallback and a DatePickerConfig chosen by mode.
 */
package de.norlalin.htd.android.lib.dialog.model.date;

import de.norlalin.htd.android.lib.callback.CalendarCallback;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;

public final class DatePickerDialogModel extends DialogModel {

    private final int mode;
    private final DatePickerConfig config;
    private final CalendarCallback callback;

    //Only Builder can create this model
    DatePickerDialogModel(DatePickerDialogModelBuilder builder) {
        super(builder);
        this.mode = builder.mode;
        // The config is made once, here, from the mode. Modes 3 and 4 share a preset, mode 0 caps
        // the latest date at 16 years before now, and any mode outside 0 to 4 gives null.
        this.config = DatePickerDialogFactory.createConfig(builder.mode);
        this.callback = builder.callback;
    }

    public DatePickerConfig getConfig() {
        return config;
    }

    public CalendarCallback getCallback() {
        return callback;
    }

}
