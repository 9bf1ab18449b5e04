/*
 * Returns a new LinkedHashMap whose entries follow the order of their labels, compared with the
 * device locale's Collator.
 */
package de.norlalin.htd.android.lib.util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Orders key/label maps (countries, control media) for display.
 */
public final class SortUtils {

	/** Ascending by label, in the order of the device language. */
	public static final int SORT_ORDER = 1;

	private SortUtils() {
	}

	/**
	 * A copy of the map whose iteration order follows the labels (the values); order
	 * {@link #SORT_ORDER} sorts ascending, a negative order descending.
	 */
	public static Map<String, String> sortMap(Map<String, String> map, final int order) {
		// A Collator places letters such as ä next to a, where plain String comparison would put
		// them after z.
		final Collator collator = Collator.getInstance();
		List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>(map.entrySet());
		// Collections.sort is stable, so equal labels keep the input map's order; any order that
		// is not negative, including 0, sorts ascending.
		Collections.sort(entries, new Comparator<Map.Entry<String, String>>() {
			@Override
			public int compare(Map.Entry<String, String> a, Map.Entry<String, String> b) {
				int c = collator.compare(a.getValue(), b.getValue());
				return order < 0 ? -c : c;
			}
		});
		Map<String, String> sorted = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> e : entries) {
			sorted.put(e.getKey(), e.getValue());
		}
		return sorted;
	}
}
