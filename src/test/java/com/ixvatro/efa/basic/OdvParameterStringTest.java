/*
 * Checks how getParameterString builds name_<usage>=...&type_<usage>=..., with the value
 * URL-encoded in the given charset. Which value is sent depends on the point's kind and on the
 * static switches IGNORE_GLOBAL_ID and IGNORE_STATELESS_ID.
 */
package com.ixvatro.efa.basic;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The point parameters every journey-planner request (trip, departures, coord) is built from. */
public class OdvParameterStringTest {

	@After
	public void resetSwitches() {
		// The switches are static, so they are reset after each test to keep them from reaching
		// other tests.
		Odv.IGNORE_GLOBAL_ID = false;
		Odv.IGNORE_STATELESS_ID = false;
	}

	@Test
	public void aTypedTextIsSentAsItsFullName() {
		Odv text = new Odv();
		text.setPlaceName("Stuttgart");
		text.setName("Schlossplatz");
		// Place and name are joined by a comma and a space, encoded as %2C+, and sent with type
		// any.
		assertEquals("name_origin=Stuttgart%2C+Schlossplatz&type_origin=any", text.getParameterString("origin", "UTF-8"));
	}

	@Test
	public void aCoordinateIsSentWithItsMapSystem() {
		Odv point = new Odv("MRCV");
		point.setCoords(3513000.5, 746000.25);
		point.setName("Kreuzung");
		// A coordinate is sent as x:y:map system:name, each colon encoded as %3A, with type coord.
		assertEquals("name_destination=3513000.5%3A746000.25%3AMRCV%3AKreuzung&type_destination=coord",
				point.getParameterString("destination", "UTF-8"));
	}

	@Test
	public void aStopIsSentByItsGlobalIdThenItsIdAndWithItsPlatformOnRequest() {
		Odv stop = new Odv();
		stop.setType(Odv.TYPE_ODV_STOP);
		stop.setID("5006118");
		stop.setCoords(1, 2);
		stop.setPlatformString("Gl. 3");
		stop.getAdditionalStopInformation().globalId = "de:08111:6118";
		assertEquals("name_dm=de%3A08111%3A6118&type_dm=stop", stop.getParameterString("dm", "UTF-8"));
		// The global ID wins over the ID. Passing true appends platform_<usage> with the encoded
		// platform text.
		assertEquals("name_dm=de%3A08111%3A6118&type_dm=stop&platform_dm=Gl.+3", stop.getParameterString("dm", "UTF-8", true));
		Odv.IGNORE_GLOBAL_ID = true;
		// With the global ID switched off, the plain ID is sent instead.
		assertEquals("name_dm=5006118&type_dm=stop", stop.getParameterString("dm", "UTF-8"));
	}

	@Test
	public void aFoundPlaceIsSentByItsStatelessIdUnlessThatIsSwitchedOff() {
		Odv poi = new Odv();
		poi.setType(Odv.TYPE_ODV_POI);
		poi.setStatelessID("poiID:1234:8111000:-1:Neues Schloss");
		poi.setName("Neues Schloss");
		assertEquals("name_via=poiID%3A1234%3A8111000%3A-1%3ANeues+Schloss&type_via=any", poi.getParameterString("via", "UTF-8"));
		Odv.IGNORE_STATELESS_ID = true;
		// With the stateless ID switched off, the name goes out, still with type any.
		assertEquals("name_via=Neues+Schloss&type_via=any", poi.getParameterString("via", "UTF-8"));
	}
}
