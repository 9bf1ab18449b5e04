/*
 * Turns a ROP XML response into Line objects and appends them to the list the caller passes in.
 * The element path is tracked as a string of local names: startElement appends a segment and
 * clears the collected text, and endElement handles the element by its path suffix and then
 * removes the last segment. A new Line is begun on entering an li under lns; its child elements
 * fill it, and it is added to the list when that li closes. Every callback does nothing while
 * active is false.
 */
package com.ixvatro.efa.http.rop;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The XML response handler for ROP requests.
 * 
 */
public class ROPResponseHandler extends EfaResponseHandler {

	private String innerText;
	private boolean active = true;
	private Line currentLine = null;
	private ArrayList<Line> linesArray = null;
	/**
	 * Entering lns, then li, then nu gives a path ending in "/lns/li/nu".
	 */
	private String xPath = "";

	public ROPResponseHandler(ArrayList<Line> linesArray) {
		this.linesArray = linesArray;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (active) {
			super.characters(ch, start, length);
			innerText += new String(ch, start, length);
		}
	}

	@Override
	public void endDocument() throws SAXException {
		if (active) {
			super.endDocument();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (active) {
			super.endElement(uri, localName, qName);

			// A Line is added only after all its children have set their fields. The suffix checks
			// do not overlap: "/lns/li/dv/dct" does not end with "/lns/li/dct".
			if (xPath.endsWith("/lns/li")) {
				linesArray.add(currentLine);
			} else if (xPath.endsWith("/lns/li/nu")) {
				currentLine.setNumber(innerText);
			} else if (xPath.endsWith("/lns/li/routeDesc")) {
				currentLine.setDescription(innerText);
			} else if (xPath.endsWith("/lns/li/dct")) {
				currentLine.setDestination(innerText);
			} else if (xPath.endsWith("/lns/li/dv/dct")) {
				currentLine.setDirection(innerText);
			} else if (xPath.endsWith("/lns/li/dv/li")) {
				// Text "ab123" gives branch "ab" and id "123"; text of two characters or fewer
				// sets neither. The direction takes the full text in both cases, replacing a value
				// set earlier by dv/dct.
				if (innerText.length() > 2) {
					currentLine.setBranch(innerText.substring(0, 2));
					currentLine.setId(innerText.substring(2, innerText.length()));
				}
				currentLine.setDirection(innerText);
			} else if (xPath.endsWith("/lns/li/dv/su")) {
				// Empty text is stored as a single space, not as an empty string.
				if (innerText != null && !innerText.isEmpty())
					currentLine.setExtension(innerText);
				else
					currentLine.setExtension(" ");
			} else if (xPath.endsWith("/lns/li/dv/ne")) {
				currentLine.setNet(innerText);
			} else if (xPath.endsWith("/lns/li/dv/pr")) {
				currentLine.setProject(innerText);
			} else if (xPath.endsWith("/lns/li/valid")) {
				currentLine.setValidity(innerText);
			} else if (xPath.endsWith("/lns/li/validFrom")) {
				long validFrom = DateTimeHelper.getStamp(innerText, "0000");
				currentLine.setValidFrom(validFrom);
			} else if (xPath.endsWith("/lns/li/validTo")) {
				long validTo = DateTimeHelper.getStamp(innerText, "0000");
				currentLine.setValidTo(validTo);
			} else if (xPath.endsWith("/lns/li/spTr")) {
				currentLine.setLineVersion(innerText);
			}
			else if (xPath.endsWith("/lns/li/co")) {
				// The ForceUsingTypeAsMOT flags choose one source for the mode type: if either
				// flag is set, co is used and motType is skipped; otherwise the reverse. Text that
				// is not a number makes Integer.parseInt throw.
				if (AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT || AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT)
					currentLine.setMotType(Integer.parseInt(innerText));
			} else if (xPath.endsWith("/lns/li/motType")) {
				if (!AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT && !AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT)
					currentLine.setMotType(Integer.parseInt(innerText));
			}

			// remove the local name from the xPath
			StringBuilder sb = new StringBuilder(xPath);
			// "/x/lns/li/nu" becomes "/x/lns/li". This depends on startElement having added that
			// segment.
			sb.delete(xPath.lastIndexOf("/"), xPath.length());
			xPath = sb.toString();
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (active) {
			super.startElement(uri, localName, qName, attributes);
			// Cleared on each start tag, so when a leaf element ends, the text holds only that
			// leaf's characters.
			innerText = "";
			xPath += "/" + localName;

			if (xPath.endsWith("/lns/li")) {
				currentLine = new Line();
			}
		}
	}
}
