/*
 * Gathers date picker settings through chained setters and snapshots them into a DatePickerConfig
 * on build(). DatePickerDialogFactory uses it to make one preset per mode.
 */
package de.norlalin.htd.android.lib.dialog.model.date;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public final class DatePickerConfigBuilder {

    Calendar selectedDate;
    Calendar minDate;
    Calendar maxDate;
    /**
     * The default from Arrays.asList is fixed-size: set works, but add or remove throws
     * UnsupportedOperationException. The same list object is passed into the config.
     */
    List allowedMonths = Arrays.asList(0, 1, 2);
    /**
     * Both display flags stay off unless a setter turns them on.
     */
    boolean showLeadingDays = false;
    boolean showYearPicker = false;

    public DatePickerConfigBuilder setSelectedDate(Calendar selectedDate) {
        this.selectedDate = selectedDate;
        return this;
    }

    public DatePickerConfigBuilder setMinDate(Calendar minDate) {
        this.minDate = minDate;
        return this;
    }

    public DatePickerConfigBuilder setMaxDate(Calendar maxDate) {
        this.maxDate = maxDate;
        return this;
    }

    public DatePickerConfigBuilder setAllowedMonths(List allowedMonths) {
        this.allowedMonths = allowedMonths;
        return this;
    }

    public DatePickerConfigBuilder setShowLeadingDays(boolean showLeadingDays) {
        this.showLeadingDays = showLeadingDays;
        return this;
    }

    public DatePickerConfigBuilder setShowYearPicker(boolean showYearPicker) {
        this.showYearPicker = showYearPicker;
        return this;
    }

    public DatePickerConfig build() {
        return new DatePickerConfig(this);
    }

}
