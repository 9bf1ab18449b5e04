/*
 * Builds trips from hand-made legs and checks what Trip derives from them: length per mode of
 * transport, total length, summed distance, overall time span, the first public-transport stop,
 * duration estimates from length alone, and the point reached at a given length along the path.
 */
package com.ixvatro.efa.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Map;

import org.junit.Test;

/** The sums the trip views show: lengths per means of transport, lengths, durations. */
public class TripTest {

	/**
	 * Path values come as x,y pairs read two at a time, so their count must be even; with no path
	 * values the leg gets no Route at all.
	 */
	private static PartialTrip leg(int mot, int distance, long departure, long arrival, double... path) {
		PartialTrip pt = new PartialTrip();
		pt.setMot(mot);
		pt.setITDistance(distance);
		pt.getOrigin().setPlannedTime(departure);
		pt.getDestination().setPlannedTime(arrival);
		if (path.length > 0) {
			Route route = new Route();
			for (int i = 0; i < path.length; i += 2)
				route.addPoint((float) path[i], (float) path[i + 1]);
			pt.setRoute(route);
		}
		return pt;
	}

	@Test
	public void lengthsAreSummedPerMeansOfTransport() {
		Trip trip = new Trip();
		// Mode 107 sums 1500 + 2500 = 4000; the mode 6 leg's path from (0,0) to (3000,4000) is
		// 5000 long, giving a total of 9000, and the span runs from departure 0 to arrival
		// 2400000.
		trip.addPartialTrip(leg(107, 1500, 0, 360000));
		trip.addPartialTrip(leg(6, 0, 600000, 1800000, 0, 0, 3000, 4000));
		trip.addPartialTrip(leg(107, 2500, 1800000, 2400000));

		Map<Integer, Double> lengths = trip.calculateMotRouteLengths();
		assertEquals(4000.0, lengths.get(107), 0.001);
		assertEquals(5000.0, lengths.get(6), 0.001);
		assertEquals(9000.0, trip.getTotalLength(), 0.001);
		assertEquals(4000, trip.getITDistance());
		assertEquals(2400000, trip.getRealtimeArrivalStamp() - trip.getRealtimeDepartureStamp());
		assertSame(trip.getPartialTrip(1).getOrigin(), trip.getFirstPublicTransportStop());
	}

	@Test
	public void durationsWithoutTimesAreEstimatedFromTheLength() {
		// 15000 m for mode 107 and 4500 m for mode 100 are each expected to take one hour.
		assertEquals(3600000, Trip.estimateDuration(15000, 107));
		assertEquals(3600000, Trip.estimateDuration(4500, 100));
	}

	@Test
	public void aLengthAlongTheTripFindsThePointOnItsPath() {
		Trip trip = new Trip();
		// The legs are 100 and 300 long; length 100 ends the first leg at (100,0), and length 200
		// lies 100 into the second leg, at (100,100).
		trip.addPartialTrip(leg(100, 100, 0, 0, 0, 0, 100, 0));
		trip.addPartialTrip(leg(107, 300, 0, 0, 100, 0, 100, 300));

		RoutePoint quarter = trip.findOdvFromLength(100);
		assertEquals(100, quarter.x, 0.001);
		assertEquals(0, quarter.y, 0.001);
		RoutePoint half = trip.findOdvFromLength(200);
		assertEquals(100, half.x, 0.001);
		assertEquals(100, half.y, 0.001);
	}
}
