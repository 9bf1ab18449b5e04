/*
 * Static Luhn check; the private constructor blocks instances.
 */
package de.norlalin.htd.android.lib.fragment.util;

/**
 * Checks a card number (digits only) with the Luhn checksum.
 */
public final class CardValidator {

    private CardValidator() {
    }

    public static boolean isValid(String number) {
        if (number == null || number.isEmpty()) {
            return false;
        }
        int sum = 0;
        boolean twice = false;
        // Walks from the rightmost digit and doubles every second one, subtracting 9 from results
        // above 9. Example 59: 9 stays 9, 5 doubles to 10 and becomes 1, the sum is 10, so the
        // number is valid.
        for (int i = number.length() - 1; i >= 0; i--) {
            char c = number.charAt(i);
            if (!Character.isDigit(c)) {
                return false;
            }
            int d = c - '0';
            if (twice) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            twice = !twice;
        }
        return sum % 10 == 0;
    }
}
