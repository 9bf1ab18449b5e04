/*
 * Builds the XML tree efa/ep with one child element per value, the reverse of what
 * ElevationRequestResponseHandler reads.
 */
package com.ixvatro.efa.http.elevation;

import com.ixvatro.common.xml.serializer.XmlElement;

/** Writes ElevationData as an elevation reply, read back by ElevationRequestResponseHandler. */
public class ElevationResponseCreator {
	private final ElevationData data;

	public ElevationResponseCreator(ElevationData data) {
		this.data = data;
	}

	public XmlElement toXml() {
		XmlElement efa = new XmlElement("efa");
		XmlElement ep = new XmlElement("ep", efa.getEncoding());
		efa.addChild(ep);
		// Missing URLs are left out. Every number is written, unknown ones as -1.0, which parses
		// back to the same value.
		if (data.getElevationUrl() != null)
			element(ep, "img", data.getElevationUrl());
		if (data.getDdYAxisImage() != null)
			element(ep, "ax", data.getDdYAxisImage());
		for (String key : ElevationData.KEYS)
			element(ep, key, String.valueOf(data.get(key)));
		return efa;
	}

	private static void element(XmlElement parent, String name, String value) {
		XmlElement e = new XmlElement(name, parent.getEncoding());
		e.setContent(value);
		parent.addChild(e);
	}
}
