/*
 * Reads an elevation profile reply into ElevationData, writes it back out as XML with
 * ElevationResponseCreator and reads that again, then rebuilds it from its attribute map. All
 * three forms must carry the same values.
 */
package com.ixvatro.efa.http.elevation;

import static org.junit.Assert.assertEquals;

import android.util.Xml;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.testing.ShadowSaxXml;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An elevation profile as the reply gives it, as a saved trip keeps it, and as trip attributes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class ElevationReplyTest {

	/**
	 * The &amp; in the image URL must come back as a plain & once parsed.
	 */
	private static final String REPLY = "<efa><ep><img>http://efa.example/profile.png?a=1&amp;b=2</img><ax>http://efa.example/axis.png</ax>"
			+ "<ln>12345</ln><oh>240</oh><dh>310</dh><mih>230</mih><mah>400</mah><tu>210</tu><tdw>140</tdw><mip>8.5</mip></ep></efa>";

	private static ElevationData read(String xml) {
		ElevationData data = new ElevationData();
		HttpRequest.parseXmlResponse(xml.getBytes(StandardCharsets.UTF_8), Xml.Encoding.UTF_8,
				new ElevationRequestResponseHandler(data));
		return data;
	}

	@Test
	public void aProfileIsReadSavedAndReadBack() {
		ElevationData data = read(REPLY);
		assertEquals("http://efa.example/profile.png?a=1&b=2", data.getElevationUrl());
		assertEquals(12345, data.getLength(), 0.001);
		assertEquals(210, data.getTotalUpwardMeters(), 0.001);
		assertEquals(8.5, data.getMaxInclinePercent(), 0.001);
		// The reply has no maximum decline element, which reads as -1.
		assertEquals(-1, data.getMaxDeclinePercent(), 0.001);

		// Saving and reparsing must keep both image URLs and every attribute; fillFromAttributes
		// must rebuild the same attributes as well.
		ElevationData back = read(new ElevationResponseCreator(data).toXml().toString());
		assertEquals(data.getElevationUrl(), back.getElevationUrl());
		assertEquals(data.getDdYAxisImage(), back.getDdYAxisImage());
		assertEquals(data.toAttributes(), back.toAttributes());

		ElevationData fromAttributes = new ElevationData();
		fromAttributes.fillFromAttributes(data.toAttributes());
		assertEquals(data.toAttributes(), fromAttributes.toAttributes());
	}
}
