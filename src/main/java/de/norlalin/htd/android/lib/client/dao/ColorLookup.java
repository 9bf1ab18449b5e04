package de.norlalin.htd.android.lib.client.dao;

import android.graphics.Color;

import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.ServiceConfig;

import java.util.HashMap;

/**
 * Maps color keys to color strings.
 */
public class ColorLookup {

    /**
     * Stored color values, keyed by color name.
     */
    protected HashMap colors = new HashMap();

    /**
     * Returns the parsed color stored for {@code colorKey}, or {@code defaultColor}
     * if the key is missing or its value cannot be parsed.
     *
     * @param colorKey     color name
     * @param defaultColor fallback color
     * @return color int
     */
    public int getColor(String colorKey, int defaultColor) {
        String colorHex = null;
        // A null map or a missing key falls through to the default color.
        if (colors != null && colors.containsKey(colorKey)) {
            // The cast throws ClassCastException if a non-String value is stored.
            colorHex = (String) colors.get(colorKey);
        }
        if (colorHex != null) {
            try {
                defaultColor = Color.parseColor(colorHex);
            } catch (IllegalArgumentException e) {
                // The log tag uses ServiceConfig's name, not this class's.
                AppLog.error(ServiceConfig.class.getSimpleName(), "Invalid color name: " + colorKey + " - " + colorHex);
            }
        }
        return defaultColor;
    }
}
