/*
 * Checks three utilities: NaturalOrderUtil.compare used as a sort order, a RingBuffer of fixed
 * capacity, and TextHelper.fixEncodingWorkaround.
 */
package com.ixvatro.common.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Tariff zones sorted naturally, the last request ids kept, misread UTF-8 repaired. */
public class OrderingAndTextTest {

    @Test
    public void naturalOrderComparesNumbersByValue() {
        List<String> zones = new ArrayList<String>(Arrays.asList("Zone 10", "Zone 2", "B", "Zone 02a", "A10", "A9"));
        Collections.sort(zones, NaturalOrderUtil::compare);
        // Digit runs compare by value, so A9 comes before A10. Zone 2 and Zone 02a share the value
        // 2, and the expected order puts Zone 2 first.
        assertEquals(Arrays.asList("A9", "A10", "B", "Zone 2", "Zone 02a", "Zone 10"), zones);
    }

    @Test
    public void ringBufferKeepsTheNewestItemsOldestFirst() {
        RingBuffer<Long> ids = new RingBuffer<Long>(3);
        for (long i = 1; i <= 5; i++)
            ids.add(i);
        List<Long> kept = new ArrayList<Long>();
        for (Long id : ids)
            kept.add(id);
        // With capacity 3, adding 1 to 5 drops 1 and 2, and iteration starts at the oldest item
        // kept.
        assertEquals(Arrays.asList(3L, 4L, 5L), kept);
    }

    @Test
    public void textRepairTurnsMisreadUtf8BackIntoText() {
        // The expected output shows each pair of odd characters turning back into one letter. Text
        // that is already correct passes through unchanged.
        assertEquals("Straßenbahn fährt", TextHelper.fixEncodingWorkaround("Stra\u00C3\u009Fenbahn f\u00C3\u00A4hrt"));
        assertEquals("Straßenbahn", TextHelper.fixEncodingWorkaround("Straßenbahn"));
    }
}
