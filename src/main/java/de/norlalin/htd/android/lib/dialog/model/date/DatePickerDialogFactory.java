package de.norlalin.htd.android.lib.dialog.model.date;

import java.util.Arrays;
import java.util.Calendar;

/**
 * This class is used to create a {@link DatePickerConfig} according to the date picker mode.
 */
final class DatePickerDialogFactory {

    /**
     * Get the predefined {@link DatePickerConfig} for the given mode.
     *
     * @param forThe the date picker mode (0 to 4).
     * @return the matching {@link DatePickerConfig}, or {@code null} for an unknown mode.
     */
    static DatePickerConfig createConfig(int forThe) {
        // Each call takes fresh Calendar instances, so dates reflect the moment of building.
        switch (forThe) {
            case 0:
                // Birth dates: at most 16 years back.
                return new DatePickerConfigBuilder()
                        .setMaxDate(getMinimumDate())
                        .setAllowedMonths(Arrays.asList(0, 1, 2))
                        .build();
            case 1:
                return new DatePickerConfigBuilder()
                        .setSelectedDate(Calendar.getInstance())
                        .setAllowedMonths(Arrays.asList(1, 2))
                        .build();
            case 2:
                return new DatePickerConfigBuilder()
                        .setSelectedDate(Calendar.getInstance())
                        .setAllowedMonths(Arrays.asList(0, 1, 2))
                        .build();
            // Modes 3 and 4 share one config with leading days and year picker enabled.
            case 3:
            case 4:
                return new DatePickerConfigBuilder()
                        .setSelectedDate(Calendar.getInstance())
                        .setAllowedMonths(Arrays.asList(0, 1, 2))
                        .setShowLeadingDays(true)
                        .setShowYearPicker(true)
                        .build();
            default:
                return null;
        }
    }

    /**
     * The date 16 years before today.
     *
     * @return date representing 16 years of age.
     */
    private static Calendar getMinimumDate() {
        // Example: built on 2024-05-10 this returns 2008-05-10.
        final Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, -16);
        return date;
    }
}
