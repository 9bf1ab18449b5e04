/*
 * Parses a fixed trip reply with a TripResponseHandler into Trip objects streamed to the live
 * listener one by one, then checks what each part of the reply becomes: session values, legs with
 * route, turn instructions and notes, line, delays, tickets and tariff zones. The second test
 * writes the parsed trip with TripResponseCreator, parses that output again and requires the same
 * trip back.
 */
package com.ixvatro.efa.http.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.util.Xml;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.testing.ShadowSaxXml;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A trip reply read into trips, and a saved trip (TripResponseCreator) read back the same. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class TripReplyTest {

	/**
	 * Session and request parameters, then one trip with index, via index and an attribute; three
	 * legs: a bike leg with polyline, turn instruction and note, a train leg whose arrival is four
	 * minutes late, and a second bike leg; then one tariff entry and two zones.
	 */
	static final String REPLY = "<efa><pas><pa><n>sessionID</n><v>S1</v></pa><pa><n>requestID</n><v>2</v></pa></pas>"
			+ "<ts><tp><ix>1</ix><vis><vi>2</vi></vis><attrs><attr><n>TotalCO2Emission</n><v>120</v></attr></attrs><ls>"
			// cycling to the stop, with a turn instruction
			+ "<l><mot>107</mot><d>1200</d><m><n>Fahrrad</n></m><ps>"
			+ "<p><n>Schlossplatz</n><pc>Stuttgart</pc><ty>coord</ty><r><c>3513000,746000</c></r><st><da>20250301</da><t>0805</t></st></p>"
			+ "<p><n>Hauptbahnhof</n><pc>Stuttgart</pc><ty>stop</ty><r><id>5006118</id><c>3513500,746800</c></r><st><da>20250301</da><t>0810</t></st></p>"
			+ "</ps><pt>3513000,746000 3513200,746400 3513500,746800</pt>"
			+ "<tis><ti><ty>LEFT</ty><n>Königstraße</n><c>3513200,746400</c><ds>400</ds></ti></tis>"
			+ "<ns><no><he>Ohne Radweg</he><tx>Im Straßenverkehr: Königstraße (400 m)</tx></no></ns></l>"
			// the train, four minutes late at the end
			+ "<l><mot>0</mot><tc>4711</tc><m><n>RE 5</n><nu>RE5</nu><des>Ulm</des><dv><br>92</br><li>E05</li><dct>H</dct><ne>ddb</ne></dv></m><ps>"
			+ "<p><n>Hauptbahnhof</n><pc>Stuttgart</pc><ty>stop</ty><pl>Gl. 12</pl><r><id>5006118</id><gid>de:08111:6118</gid></r><st><da>20250301</da><t>0817</t></st></p>"
			+ "<p><n>Bahnhof</n><pc>Plochingen</pc><ty>stop</ty><r><id>5004130</id></r><st><da>20250301</da><t>0833</t><rda>20250301</rda><rt>0837</rt></st></p>"
			+ "</ps></l>"
			+ "<l><mot>107</mot><d>800</d><ps>"
			+ "<p><n>Bahnhof</n><pc>Plochingen</pc><r><id>5004130</id></r><st><da>20250301</da><t>0838</t></st></p>"
			+ "<p><n>Marktplatz</n><pc>Plochingen</pc><ty>coord</ty><st><da>20250301</da><t>0842</t></st></p>"
			+ "</ps></l></ls>"
			+ "<tcs><tc><n>VVS2</n><fa>3.4</fa><fc>1.6</fc><net>vvs</net><un>Zonen</un><ua>2</ua><uc>2</uc><ix>1</ix></tc></tcs>"
			+ "<zs><z>1</z><z>2</z></zs></tp></ts></efa>";

	/**
	 * The listener may be null, as the round-trip test passes it.
	 */
	static ArrayList<Trip> parse(byte[] xml, LiveUpdateListener listener) {
		ArrayList<Trip> trips = new ArrayList<Trip>();
		TripResponseHandler handler = new TripResponseHandler(trips);
		handler.setLiveListener(listener);
		HttpRequest.parseXmlResponse(xml, Xml.Encoding.UTF_8, handler);
		return trips;
	}

	@Test
	public void aReplyBecomesTripsPassedOnOneByOne() {
		final ArrayList<Object> streamed = new ArrayList<Object>();
		ArrayList<Trip> trips = parse(REPLY.getBytes(StandardCharsets.UTF_8), new LiveUpdateListener() {
			@Override
			public void onContentUpdate(Object source, Object newContent) {
				streamed.add(newContent);
			}
		});

		assertEquals(1, trips.size());
		Trip trip = trips.get(0);
		// The streamed object is the very Trip later found in the list.
		assertSame(trip, streamed.get(0));
		assertEquals("S1", trip.getSessionId());
		assertEquals("2", trip.getRequestId());
		assertEquals(1, trip.getResultIndex());
		assertEquals(3, trip.getPartialTripCount());
		// Trip origin and destination are the first leg's first point and the last leg's last
		// point, named as place, comma, name.
		assertEquals("Stuttgart, Schlossplatz", trip.getOrigin().getFullName());
		assertEquals("Plochingen, Marktplatz", trip.getDestination().getFullName());
		assertEquals(2, trip.getViaIndices().get(0).intValue());
		assertEquals("120", trip.getGenericAttributes().get("TotalCO2Emission"));

		PartialTrip cycling = trip.getPartialTrip(0);
		// The pt element's three space-separated x,y pairs give three route points.
		assertEquals(3, cycling.getRoute().getNumRoutePoints());
		assertEquals("Königstraße", cycling.getTurnInstructions().get(0).getLocationName());
		assertEquals(400, cycling.getTurnInstructions().get(0).getDistance());
		assertEquals("Ohne Radweg", cycling.getNotes().get(0).getHeader());
		assertEquals("Im Straßenverkehr: Königstraße (400 m)", cycling.getNotes().get(0).getText());

		PartialTrip train = trip.getPartialTrip(1);
		// Branch 92 and line E05 come from the train's dv block.
		assertEquals("92E05", train.getLine().getBranch() + train.getLine().getId());
		assertEquals("de:08111:6118", train.getOrigin().getAdditionalStopInformation().globalId);
		// Realtime arrival 08:37 against planned 08:33.
		assertEquals(4 * 60000, train.getArrivalStamp() - train.getPlannedArrivalStamp());
		// Planned 08:05 to planned 08:42, so the train's delay does not enter the planned stamps.
		assertEquals(37 * 60000, trip.getPlannedArrivalStamp() - trip.getPlannedDepartureStamp());

		// One tc element yields two tickets: its fa as the first fare, its fc as a second ticket
		// keyed VVS2.Child; the train leg carries both.
		assertEquals(2, trip.getTickets().size());
		assertEquals(3.4f, trip.getTickets().get(0).getFare(), 0.001);
		assertEquals("VVS2.Child", trip.getTickets().get(1).getKey());
		assertEquals(1.6f, trip.getTickets().get(1).getFare(), 0.001);
		assertEquals(2, train.getTickets().size());
		assertEquals("[1, 2]", trip.getTariffZones().toString());
	}

	@Test
	public void aSavedTripIsReadBackAsTheSameTrip() throws Exception {
		Trip trip = parse(REPLY.getBytes(StandardCharsets.UTF_8), null).get(0);

		// The parsed trip is saved as XML and that text is parsed again.
		String saved = new TripResponseCreator(trip).toXml().toString();
		Trip back = parse(saved.getBytes(StandardCharsets.UTF_8), null).get(0);

		// Writing the first and the reread trip must give identical XML, so one save and load
		// loses nothing the creator writes.
		assertEquals(new TripResponseCreator(trip).toXml().toString(), new TripResponseCreator(back).toXml().toString());
		assertEquals(trip.getSessionId(), back.getSessionId());
		assertEquals(trip.getPartialTripCount(), back.getPartialTripCount());
		// Leg by leg, mode, names, times, line id, length and ticket count must match.
		for (int i = 0; i < trip.getPartialTripCount(); i++) {
			PartialTrip a = trip.getPartialTrip(i), b = back.getPartialTrip(i);
			assertEquals(a.getMot(), b.getMot());
			assertEquals(a.getOrigin().getFullName(), b.getOrigin().getFullName());
			assertEquals(a.getDepartureStamp(), b.getDepartureStamp());
			assertEquals(a.getArrivalStamp(), b.getArrivalStamp());
			assertEquals(a.getLine().getEfaLineID(), b.getLine().getEfaLineID());
			assertEquals(a.getLength(), b.getLength(), 0.001);
			assertEquals(a.getTickets().size(), b.getTickets().size());
		}
		for (int i = 0; i < trip.getTickets().size(); i++) {
			Ticket a = trip.getTickets().get(i), b = back.getTickets().get(i);
			assertEquals(a.getKey(), b.getKey());
			assertEquals(a.getName(), b.getName());
			assertEquals(a.getFare(), b.getFare(), 0.001);
		}
		assertEquals(trip.getTotalLength(), back.getTotalLength(), 0.001);
		assertEquals(trip.getTariffZones(), back.getTariffZones());
	}
}
