/*
 * Subclasses override startElement and endElement and must call super so the path stays correct.
 * They should read getPath and getText in endElement before calling super, because
 * super.endElement removes the closing element from the path. The static helpers map the short
 * field paths the replies share onto Odv and Line setters. A subclass can try them first and
 * handle only the fields for which they return false.
 */
package com.ixvatro.efa.http;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * SAX base of the handlers of the journey planner's compact "efa" XML replies. It keeps the path
 * of local names of the open elements (e.g. "/efa/ts/tp") and the text of the current element,
 * and reads the common header: /efa/now (server time, stored as the global ServerTimeDifference)
 * and the parameters /efa/pas/pa/{n,v} (sessionID, requestID, serverID). After abort() it takes
 * no more text; a subclass returns at once from its own callbacks while !isActive().
 */
public class EfaResponseHandler extends DefaultHandler {
	/**
	 * Each start tag adds "/name" and each end tag removes it, so the path mirrors the current
	 * nesting.
	 */
	private final StringBuilder path = new StringBuilder();
	/**
	 * The text is reset only at start tags, so it is exact for leaf elements. A parent closing
	 * after a child sees the child's text plus whatever followed it.
	 */
	private final StringBuilder text = new StringBuilder();
	/**
	 * Holds the name from the last n element, which the following v element is matched against.
	 */
	private String parameterName;
	private String sessionID;
	private String requestID;
	private String serverID;
	private boolean active = true;

	/** Stops the reading (see isActive). */
	public void abort() {
		active = false;
	}

	public boolean isActive() {
		return active;
	}

	/** EFA date yyyyMMdd and time HHmm to a time stamp; -1 when either is missing or empty. */
	protected static long stamp(String date, String time) {
		// Empty strings count as missing, so stamp(date, "") is -1 whatever the date.
		if (date == null || time == null || date.length() == 0 || time.length() == 0)
			return -1;
		return DateTimeHelper.getStamp(date, time);
	}

	/** The point fields the replies share: n, pc, r/id, r/c; false for any other. */
	protected static boolean setPointField(Odv odv, String field, String text) {
		if (field.equals("n"))
			odv.setName(text);
		else if (field.equals("pc"))
			odv.setPlaceName(text);
		else if (field.equals("r/id"))
			odv.setID(text);
		else if (field.equals("r/c"))
			setCoords(odv, text);
		else
			return false;
		return true;
	}

	/** Sets the Odv's coordinates from "x,y"; any other text leaves them. */
	protected static void setCoords(Odv odv, String text) {
		// For example, "1234.5,6789.0" sets x to 1234.5 and y to 6789.0, while "1,2,3" or "" leave
		// the coordinates as they were. A non-numeric part throws NumberFormatException.
		String[] c = text.split(",");
		if (c.length == 2)
			odv.setCoords(Double.parseDouble(c[0]), Double.parseDouble(c[1]));
	}

	/** The line fields the replies share: n, nu, dv/{li, su, dct, pr, ne}; false for any other. */
	protected static boolean setLineField(Line line, String field, String text) {
		if (field.equals("n"))
			line.setName(text);
		else if (field.equals("nu"))
			line.setNumber(text);
		else if (field.equals("dv/li"))
			line.setId(text);
		else if (field.equals("dv/su"))
			line.setExtension(text);
		else if (field.equals("dv/dct"))
			line.setDirection(text);
		else if (field.equals("dv/pr"))
			line.setProject(text);
		else if (field.equals("dv/ne"))
			line.setNet(text);
		else
			return false;
		return true;
	}

	/** The path of the open elements, e.g. "/efa/pas/pa/n". */
	protected String getPath() {
		return path.toString();
	}

	/** The text of the current element so far. */
	protected String getText() {
		return text.toString();
	}

	public String getSessionID() {
		return sessionID;
	}

	public String getRequestID() {
		return requestID;
	}

	public String getServerID() {
		return serverID;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// The path is built from localName, so the SAX parser must be namespace-aware for it to be
		// filled.
		path.append('/').append(localName);
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// After abort the text stops growing, so values read later are cut short or empty.
		if (active)
			text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String p = path.toString();
		if (p.equals("/efa/now")) {
			try {
				// The server time is parsed as a local time without a zone, and the stored
				// difference is device time minus server time in milliseconds. For example, a
				// device at 10:00:05 and a server at 10:00:00 give 5000.
				long server = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(text.toString().trim()).getTime();
				GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", System.currentTimeMillis() - server);
			} catch (ParseException e) {
				// An unreadable time is stored as no difference rather than keeping an older
				// value.
				GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", 0L);
			}
		} else if (p.equals("/efa/pas/pa/n")) {
			parameterName = text.toString();
		} else if (p.equals("/efa/pas/pa/v") && parameterName != null) {
			if (parameterName.equals("sessionID"))
				sessionID = text.toString();
			else if (parameterName.equals("requestID"))
				requestID = text.toString();
			else if (parameterName.equals("serverID"))
				serverID = text.toString();
		}
		// Removes the last segment; at the root i is 0, so the path becomes empty.
		int i = path.lastIndexOf("/");
		if (i >= 0)
			path.setLength(i);
	}
}
