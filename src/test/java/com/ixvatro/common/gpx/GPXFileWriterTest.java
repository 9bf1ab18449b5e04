/*
 * Round-trips a GPX model through GPXFileWriter and the parser in GPXManager. The second test
 * parses two rte elements, each of which comes back as its own track with its own points and
 * length.
 */
package com.ixvatro.common.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.basic.GPXTrack;
import com.ixvatro.common.gpx.basic.GPXTrackSegment;
import com.ixvatro.common.gpx.basic.GPXWaypoint;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.ixvatro.testing.ShadowSaxXml;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class GPXFileWriterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writtenTrackIsReadBackByTheParser() throws Exception {
		// Only the first point gets altitude and time, which shows that values left unset stay
		// unset after reading.
		GPXTrackSegment segment = new GPXTrackSegment();
		GPXWaypoint first = new GPXWaypoint(48.78, 9.18);
		first.setAltitude(250.5);
		first.setTime(1700000000000L);
		segment.addTrackPoint(first);
		segment.addTrackPoint(new GPXWaypoint(48.79, 9.18));
		GPXTrack track = new GPXTrack();
		// The name holds &, < and >, which must be escaped on writing and restored on reading.
		track.setName("Neckar & <Rems>");
		track.addTrackSegment(segment);
		GPX gpx = new GPX();
		gpx.addTrack(track);

		File file = folder.newFile("1700000000000.gpx");
		// `writeToFile` reports success with true.
		assertTrue(new GPXFileWriter().writeToFile(gpx, file));

		List<GPX> read = new GPXManager(null).importGPXFile(new FileInputStream(file), null);
		GPXTrack readTrack = read.get(0).getTracks().get(0);
		assertEquals("Neckar & <Rems>", readTrack.getName());
		List<GPXWaypoint> points = readTrack.getTrackSegments().get(0).getTrackPoints();
		assertEquals(2, points.size());
		assertEquals(48.78, points.get(0).getLatitude(), 1e-9);
		assertEquals(9.18, points.get(0).getLongitude(), 1e-9);
		assertEquals(250.5, points.get(0).getAltitude(), 1e-9);
		assertEquals(1700000000000L, points.get(0).getTime());
		// A point written without altitude reads back as NaN, not 0.
		assertTrue(Double.isNaN(points.get(1).getAltitude()));

		// 0.01 degrees of latitude are about 1112 m, also when measured on the Mercator map.
		assertEquals(1112, readTrack.toRoute("MRCV").estimateLength(), 5);
	}

	@Test
	public void eachRouteOfAFileKeepsItsOwnPointsAndLength() throws Exception {
		String gpx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
				+ "<rte><rtept lat=\"48.78\" lon=\"9.18\"/><rtept lat=\"48.79\" lon=\"9.18\"/></rte>"
				+ "<rte><rtept lat=\"48.80\" lon=\"9.18\"/><rtept lat=\"48.81\" lon=\"9.18\"/></rte></gpx>";
		// Both rte elements end up as tracks of the first parsed GPX, one track each.
		List<GPXTrack> routes = new GPXManager(null).importGPXFile(new ByteArrayInputStream(gpx.getBytes("UTF-8")), null).get(0).getTracks();
		assertEquals(2, routes.size());
		List<GPXWaypoint> points = routes.get(1).getTrackSegments().get(0).getTrackPoints();
		assertEquals(2, points.size());
		assertEquals(48.80, points.get(0).getLatitude(), 1e-9);
		// 0.01 degrees of latitude, without the gap from the first route
		assertEquals(1112, routes.get(1).getElevationData().getLength(), 5);
	}
}
