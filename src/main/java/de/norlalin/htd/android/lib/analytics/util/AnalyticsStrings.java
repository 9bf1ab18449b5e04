/*
 * String helpers for analytics values.
 */
package de.norlalin.htd.android.lib.analytics.util;

import android.text.TextUtils;

import de.norlalin.htd.android.lib.util.StringUtils;

public class AnalyticsStrings {
    public static Double parsePrice(String amount) {
        // Commas become points, so "12,50" parses to 12.5; null returns null and any other
        // unparsable input throws NumberFormatException.
        return amount == null ? null : Double.parseDouble(amount.replace(",", "."));
    }

    public static String formatWithCount(String itemName, int count) {
        return StringUtils.format("%1$s / %2$d", itemName, count);
    }

    public static String truncateParam(String value) {
        // A 130-character value keeps its last 100 characters and loses the first 30.
        return !TextUtils.isEmpty(value) && value.length() > 100 ? value.substring(value.length() - 100, value.length()) : value;
    }
}
