/*
 * Parses a fixed departure monitor reply with a DepartureResponseHandler and checks that each dp
 * element becomes a Departure that is streamed to the live listener as it is read. The first test
 * checks mode, line id, direction, delay, realtime flag, platform, stop and outfall; the second
 * aborts the handler from inside the listener and checks that parsing stops there.
 */
package com.ixvatro.efa.http.departure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.testing.ShadowSaxXml;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The departure monitor's reply read into departures, passed on one by one until aborted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class DepartureResponseHandlerTest {

	/**
	 * Two departures from one stop: the first with planned and realtime times two minutes apart, a
	 * realtime flag, a platform and a full line division block; the second with only a planned
	 * time and an outfall flag.
	 */
	private static final String REPLY = "<efa><dps>"
			+ "<dp><n>Hauptbahnhof</n><pc>Stuttgart</pc><pl>2</pl><r><id>5006118</id></r>"
			+ "<st><da>20250301</da><t>0817</t><rda>20250301</rda><rt>0819</rt></st><rtm>1</rtm><tc>812</tc><des>Vaihingen</des>"
			+ "<m><n>Stadtbahn U1</n><nu>U1</nu><ty>3</ty><dv><branch>10</branch><li>001</li><dct>H</dct><ne>vvs</ne></dv></m></dp>"
			+ "<dp><n>Hauptbahnhof</n><r><id>5006118</id></r><st><da>20250301</da><t>0820</t></st><of>1</of>"
			+ "<m><n>Bus 42</n><ty>5</ty></m></dp>"
			+ "</dps></efa>";

	/**
	 * Gives AppConfig an instance with its defaults before each test.
	 */
	@Before
	public void configure() {
		AppConfig.init(new AppConfig() {
		});
	}

	@Test
	public void departuresCarryLineTimesAndState() {
		final ArrayList<Object> streamed = new ArrayList<Object>();
		ArrayList<Departure> departures = new ArrayList<Departure>();
		DepartureResponseHandler handler = new DepartureResponseHandler(departures);
		handler.setLiveListener(new LiveUpdateListener() {
			@Override
			public void onContentUpdate(Object source, Object newContent) {
				streamed.add(newContent);
			}
		});
		HttpRequest.parseXmlResponse(REPLY.getBytes(StandardCharsets.UTF_8), Xml.Encoding.UTF_8, handler);

		assertEquals(departures, streamed);
		Departure u1 = departures.get(0);
		assertEquals(3, u1.getMot());
		// The line id joins ne, then branch plus li (10 and 001), then dct: vvs:10001::H:.
		assertEquals("vvs:10001::H:", u1.getLineID());
		assertEquals("Vaihingen", u1.getTowardsText());
		// Realtime 08:19 minus planned 08:17 gives 2 minutes, 120000 ms.
		assertEquals(2 * 60000, u1.getRealtimeDepartureTime() - u1.getPlannedDepartureTime());
		assertTrue(u1.isRealtimeMonitored());
		assertEquals("2", u1.getPlatform());
		assertEquals("5006118", u1.getDeparturePoint().getID());
		// The second departure has of=1 and no rtm element.
		assertTrue(departures.get(1).isOutfall());
		assertFalse(departures.get(1).isRealtimeMonitored());
	}

	@Test
	public void anAbortedHandlerReadsNoFurther() {
		ArrayList<Departure> departures = new ArrayList<Departure>();
		final DepartureResponseHandler handler = new DepartureResponseHandler(departures);
		handler.setLiveListener(new LiveUpdateListener() {
			@Override
			public void onContentUpdate(Object source, Object newContent) {
				handler.abort();
			}
		});
		HttpRequest.parseXmlResponse(REPLY.getBytes(StandardCharsets.UTF_8), Xml.Encoding.UTF_8, handler);

		assertEquals(1, departures.size());
		assertFalse(handler.isActive());
	}
}
