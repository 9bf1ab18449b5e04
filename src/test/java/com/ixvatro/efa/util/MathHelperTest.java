/*
 * Checks MathHelper's route geometry: which route points lie before and after the segment nearest
 * a position, the signed angle between two vectors, and Route's concavity check on a zigzag.
 */
package com.ixvatro.efa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;

import org.junit.Test;

public class MathHelperTest {

	@Test
	public void findsTheRoutePointsAroundTheClosestSegment() {
		Route route = new Route();
		route.addPoint(0, 0);
		route.addPoint(100, 0);
		route.addPoint(100, 100);
		route.addPoint(200, 100);
		// The point (110, 50) lies 10 from the segment (100,0)–(100,100) and farther from the
		// others, so point 1 is the passed one and point 2 the upcoming one. assertSame shows that
		// the route's own point objects are returned.
		Odv nearSecondSegment = new Odv(110, 50);

		assertSame(route.getPoint(1), MathHelper.getClosestPassedPointOnRoute(nearSecondSegment, route));
		assertSame(route.getPoint(2), MathHelper.getClosestUpcomingPointOnRoute(nearSecondSegment, route));
	}

	@Test
	public void anglesBetweenVectorsAreSignedByTurnDirection() {
		// Turning counterclockwise from (1,0) to (0,1) gives +π/2 and clockwise to (0,-1) gives
		// −π/2; vectors with the same direction give 0 whatever their lengths.
		assertEquals(Math.PI / 2, MathHelper.getAngleBetweenVectors(1, 0, 0, 1), 1e-12);
		assertEquals(-Math.PI / 2, MathHelper.getAngleBetweenVectors(1, 0, 0, -1), 1e-12);
		assertEquals(0, MathHelper.getAngleBetweenVectors(2, 0, 5, 0), 1e-12);

		Route zigzag = new Route();
		zigzag.addPoint(0, 0);
		zigzag.addPoint(10, 0);
		zigzag.addPoint(10, 10);
		zigzag.addPoint(20, 10);
		// The path turns one way at (10,0) and the other way at (10,10).
		assertTrue(zigzag.isConcavePolygon());
	}
}
