/*
 * Reads the preset string once at construction and keeps it trimmed; getNumber returns an empty
 * string when none is set.
 */
package de.norlalin.htd.android.lib.model;

import android.content.res.Resources;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.R;

/**
 * A mobile number preset in the resources (R.string.preset_mobile_number, empty when none), used
 * before the number is looked up on the device.
 */
public class PresetMobileNumber {

    private final String number;

    /**
     * Trimming makes a preset of only spaces count as unavailable.
     */
    public PresetMobileNumber(Resources resources) {
        this.number = resources.getString(R.string.preset_mobile_number).trim();
    }

    public boolean isAvailable() {
        return !TextUtils.isEmpty(number);
    }

    public String getNumber() {
        return number;
    }
}
