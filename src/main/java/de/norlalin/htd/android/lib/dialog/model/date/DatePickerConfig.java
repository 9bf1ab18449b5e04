/*
 * Bundles the settings of a date picker: the preselected, earliest and latest dates, a list of
 * allowed month values and two display flags. Only DatePickerConfigBuilder can create it, through
 * the package-private constructor.
 */
package de.norlalin.htd.android.lib.dialog.model.date;

import java.util.Calendar;
import java.util.List;

public class DatePickerConfig {

    /**
     * Each of the three dates is null if it was never set. The getters return these same mutable
     * Calendar objects, so changing a returned date changes this config.
     */
    private final Calendar selectedDate;
    private final Calendar minDate;
    private final Calendar maxDate;
    private final List allowedMonths;
    private final boolean showLeadingDays;
    private final boolean showYearPicker;

    DatePickerConfig(DatePickerConfigBuilder builder) {
        this.selectedDate = builder.selectedDate;
        this.minDate = builder.minDate;
        this.maxDate = builder.maxDate;
        this.allowedMonths = builder.allowedMonths;
        this.showLeadingDays = builder.showLeadingDays;
        this.showYearPicker = builder.showYearPicker;
    }

    public Calendar getSelectedDate() {
        return selectedDate;
    }

    public Calendar getMinDate() {
        return minDate;
    }

    public Calendar getMaxDate() {
        return maxDate;
    }

    public List getAllowedMonths() {
        return allowedMonths;
    }

    public boolean isShowLeadingDays() {
        return showLeadingDays;
    }

    public boolean isShowYearPicker() {
        return showYearPicker;
    }
}
