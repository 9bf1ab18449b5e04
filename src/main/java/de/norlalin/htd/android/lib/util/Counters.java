/*
 * Two process-wide static counters that start at zero and are read and changed directly.
 */
package de.norlalin.htd.android.lib.util;

public class Counters {
    // some global/static counters
    public static int kvpId = 0;
    public static int pvId = 0;
}
