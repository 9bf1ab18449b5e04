/*
 * The two card types that CardNumberFormatter tells apart by number prefix.
 */
package de.norlalin.htd.android.lib;

public enum CardType {
    AMERICAN_EXPRESS,
    OTHERS
}
