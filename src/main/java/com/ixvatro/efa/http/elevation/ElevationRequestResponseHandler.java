/*
 * Copies an elevation reply into the given ElevationData as each element closes. The two image
 * URLs are matched by full path. Every other child of /efa/ep is stored by its local name and
 * parsed as a number.
 */
package com.ixvatro.efa.http.elevation;

import com.ixvatro.efa.http.EfaResponseHandler;

import org.xml.sax.SAXException;

/**
 * Reads an elevation reply into ElevationData. Format (compact "efa" dialect):
 * /efa/ep/{img (profile image URL), ax (y axis image URL), ln (length m), oh, dh (heights at
 * origin and destination), mih, mah (lowest, highest), ti, td (incline, decline m), tu, tdw
 * (upward, downward m), mip, mdp (steepest incline, decline %)}.
 */
public class ElevationRequestResponseHandler extends EfaResponseHandler {
	private final ElevationData data;

	public ElevationRequestResponseHandler(ElevationData data) {
		this.data = data;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String p = getPath();
		String text = getText().trim();
		if (p.equals("/efa/ep/img"))
			data.setElevationUrl(text);
		else if (p.equals("/efa/ep/ax"))
			data.setDdYAxisImage(text);
		else if (p.startsWith("/efa/ep/") && text.length() > 0) {
			try {
				data.set(localName, Double.parseDouble(text));
			} catch (NumberFormatException e) {
				// not a number: the value stays unknown
			}
		}
		super.endElement(uri, localName, qName);
	}
}
