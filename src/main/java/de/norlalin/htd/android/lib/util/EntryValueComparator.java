/*
 * Orders Map.Entry objects by their String values with a collator for the default locale, in
 * ascending or descending order as chosen at construction.
 */
package de.norlalin.htd.android.lib.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

/**
 * Compares map entries by their String values using the collator of the default locale.
 */
final class  EntryValueComparator implements Comparator {
    final boolean ascending;


    EntryValueComparator(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareValues((Map.Entry) o1, (Map.Entry) o2);
    }

    public int compareValues(Map.Entry o1, Map.Entry o2) {

        // A new collator is fetched on each comparison. SECONDARY strength still separates
        // accented letters, so "a" and "á" differ.
        final Collator ourCollator = Collator.getInstance(Locale.getDefault());
        ourCollator.setStrength(Collator.SECONDARY);// ignore case differences
        // Descending order swaps the arguments; values that are not Strings throw
        // ClassCastException.
        return (ascending) ? ourCollator.compare((String) o1.getValue(), (String) o2.getValue())
                : ourCollator.compare((String) o2.getValue(), (String) o1.getValue());

    }
}
