/*
 * Checks CoordinateTransformer between WGS84 degrees and the MRCV map system, in both directions
 * and as a round trip. It also checks that the constructor refuses an unknown system name.
 */
package com.ixvatro.efa.util.coords.transformation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CoordinateTransformerTest {
	private static final String WGS84 = "WGS84[DD.ddddd]";

	@Test
	public void convertsBetweenWgs84AndTheMercatorMap() {
		CoordinateTransformer toMap = new CoordinateTransformer(WGS84, "MRCV");
		Coordinate origin = toMap.transformCoordinate(new Coordinate(0, 0), (short) 0, (short) 0);
		assertEquals(0, origin.getX(), 1e-6);
		// Longitude 0 maps to x 0, while latitude 0 maps to y 12000000.
		assertEquals(12000000, origin.getY(), 1e-6);

		// The NVBW map opens at Map_InitX/Y = 1022224/5761562: Stuttgart.
		Coordinate start = new CoordinateTransformer("MRCV", WGS84).transformCoordinate(new Coordinate(1022224, 5761562));
		assertEquals(9.18, start.getX(), 0.01);
		assertEquals(48.78, start.getY(), 0.01);

		// Going back to the map system lands within a thousandth of a unit of the starting map
		// coordinate.
		Coordinate back = toMap.transformCoordinate(start);
		assertEquals(1022224, back.getX(), 1e-3);
		assertEquals(5761562, back.getY(), 1e-3);
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesUnknownSystemsSoCallersAskTheServer() {
		// MVTT is not a system the transformer knows, so the constructor throws
		// IllegalArgumentException.
		new CoordinateTransformer(WGS84, "MVTT");
	}
}
