/*
 * Constant links to an operator's night-traffic page and its Facebook and Twitter profiles;
 * nothing is computed.
 */
package de.norlalin.htd.android.lib.api;

public final class OperatorLinks {

    public static String getNightTrafficUrl() {
        return "http://www.operator-four.example/nachtverkehr";
    }

    public static String getFacebookUrl() {
        return "http://facebook.com/operator.four";
    }

    public static String getTwitterUrl() {
        return "http://twitter.com/operator_four_info";
    }
}
