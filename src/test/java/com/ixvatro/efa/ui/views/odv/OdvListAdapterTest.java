/*
 * Checks how OdvListAdapter orders stop-finder suggestions under its sort settings. SERVER_ORDER
 * keeps the order in which suggestions were added, CLIENT_GUESS re-sorts them, and a rank map in
 * AppConfig puts the listed types first. The same three suggestions are added each time, after
 * clear().
 */
package com.ixvatro.efa.ui.views.odv;

import static org.junit.Assert.assertEquals;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The order in which stop-finder suggestions are listed. */
@RunWith(RobolectricTestRunner.class)
public class OdvListAdapterTest {

	@Before
	public void configure() {
		AppConfig.init(new AppConfig() {
		});
	}

	private static Odv odv(String name, String type, int quality) {
		Odv odv = new Odv();
		odv.setName(name);
		odv.setType(type);
		odv.setMatchQuality(quality);
		return odv;
	}

	/**
	 * Joins the names in list order with single spaces; trim drops the trailing space.
	 */
	private static String names(OdvListAdapter adapter) {
		String s = "";
		for (int i = 0; i < adapter.getCount(); i++)
			s += adapter.getItem(i).getName() + " ";
		return s.trim();
	}

	private static void addAll(OdvListAdapter adapter) {
		adapter.add(odv("Marktstraße", "street", 700));
		adapter.add(odv("Marktplatz", "stop", 900));
		adapter.add(odv("Markthalle", "poi", 950));
	}

	@Test
	public void suggestionsAreRankedByTypeThenMatchQualityUnlessTheServerOrderIsKept() {
		OdvListAdapter adapter = new OdvListAdapter(RuntimeEnvironment.getApplication());
		adapter.setSortOder("SERVER_ORDER");
		addAll(adapter);
		assertEquals("Marktstraße Marktplatz Markthalle", names(adapter));

		adapter.clear();
		adapter.setSortOder("CLIENT_GUESS");
		addAll(adapter);
		// Without a rank map, the poi at 950 leads, then the stop at 900, then the street at 700.
		assertEquals("Markthalle Marktplatz Marktstraße", names(adapter));

		HashMap<String, Integer> ranks = new HashMap<String, Integer>();
		ranks.put("stop", 1);
		ranks.put("street", 2);
		// The adapter is still on CLIENT_GUESS; stop ranks 1 and street 2, and the poi has no
		// rank, so it drops behind both despite the highest match quality.
		AppConfig.getInstance().OdvSuggest_CustomSort_Map = ranks;
		adapter.clear();
		addAll(adapter);
		assertEquals("Marktplatz Marktstraße Markthalle", names(adapter));
	}
}
