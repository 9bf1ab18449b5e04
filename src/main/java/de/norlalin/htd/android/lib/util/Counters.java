package de.norlalin.htd.android.lib.util;

public class Counters {
    // some global/static counters
    public static int countA = 0;
    public static int countB = 0;
}
