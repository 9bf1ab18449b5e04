/*
 * Parses a fixed coordinate reply with a CoordResponseHandler and checks that every pi element
 * becomes an Odv in the caller's list and is handed to the live listener, with the handler as
 * source, as soon as it is read. The checks then look at one stop and one park object: type, major
 * mode, full name, coordinate, attributes and realtime occupancy. Robolectric with ShadowSaxXml
 * lets android.util.Xml parse inside the JVM.
 */
package com.ixvatro.efa.http.coord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.util.Xml;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.testing.ShadowSaxXml;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The map's surrounding points and park objects as the coordinate reply gives them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class CoordResponseHandlerTest {

	/**
	 * A stop with mode list 3,5, stop id, place and coordinate, then a park object carrying an
	 * attribute and free and occupied realtime counts.
	 */
	private static final String REPLY = "<efa><ci><pis>"
			+ "<pi><n>Rotebühlplatz</n><ty>stop</ty><ms>3,5</ms><r><id>5006056</id><pc>Stuttgart</pc><c>3512500,746100</c></r></pi>"
			+ "<pi><n>P+R Vaihingen</n><ty>poiPoint</ty><r><stateless>poi:1</stateless><c>3509000,741000</c></r>"
			+ "<attrs><attr><n>RealtimeAvailable</n><v>1</v></attr></attrs><realtime><free>120</free><occ>80</occ></realtime></pi>"
			+ "</pis></ci></efa>";

	@Test
	public void eachObjectIsStreamedWithItsTypeMotAndOccupancy() {
		final ArrayList<Object> sources = new ArrayList<Object>();
		final ArrayList<Odv> streamed = new ArrayList<Odv>();
		ArrayList<Odv> matches = new ArrayList<Odv>();
		CoordResponseHandler handler = new CoordResponseHandler(matches);
		handler.setLiveListener(new LiveUpdateListener() {
			@Override
			public void onContentUpdate(Object source, Object newContent) {
				sources.add(source);
				streamed.add((Odv) newContent);
			}
		});
		HttpRequest.parseXmlResponse(REPLY.getBytes(StandardCharsets.UTF_8), Xml.Encoding.UTF_8, handler);

		// Equal lists show that each parsed Odv was streamed exactly once and in reply order.
		assertEquals(matches, streamed);
		assertSame(handler, sources.get(0));
		Odv stop = matches.get(0);
		// The full name joins pc and n with a comma, the major mode is the first entry of 3,5, and
		// a stop without a realtime block has no coordinate details.
		assertEquals(Odv.TYPE_ODV_STOP, stop.getType());
		assertEquals(3, stop.getMajorMot());
		assertEquals("Stuttgart, Rotebühlplatz", stop.getFullName());
		assertEquals(3512500, stop.getCoordX(), 0.001);
		assertNull(stop.getCoordInfoDetails());

		Odv park = matches.get(1);
		assertEquals("1", park.getAttribute("RealtimeAvailable"));
		assertEquals(120, park.getCoordInfoDetails().realTimeInfo.freePlaces, 0.001);
		assertEquals(80, park.getCoordInfoDetails().realTimeInfo.occupiedPlaces, 0.001);
	}
}
