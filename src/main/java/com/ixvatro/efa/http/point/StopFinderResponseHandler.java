/*
 * Parses a stop finder XML reply into Odv objects with SAX. It tracks the current element path as
 * a slash-joined string. startElement appends the local name and resets the collected text;
 * endElement acts on the path and text, then removes the last segment. An Odv is started at
 * /efa/sf/p and filled from its child elements. When that element closes, the Odv goes into the
 * shared possibleMatches list and is announced to the listener. It also stores the server time
 * offset and logs session and server IDs. abort turns every callback into a no-op.
 */
package com.ixvatro.efa.http.point;

import android.util.Log;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class StopFinderResponseHandler extends EfaResponseHandler {
	private Odv currentOdv = null;
	private Link currentLink = null;
	private LiveUpdateListener listener = null;
	/**
	 * Passed as the source of each live update, so receivers see the request rather than the
	 * handler.
	 */
	private StopFinderRequest liveUpdateSource = null;
	private ArrayList<Odv> possibleMatches = null;
	/**
	 * E.g. /efa/sf/p/r/id while inside an id element under r.
	 */
	private String xPath = "";
	private long begin;
	private boolean isAborting;
	/**
	 * Text gathered since the last startElement; characters can arrive in several chunks, so they
	 * are appended.
	 */
	private String innerText;
	/**
	 * Name from the latest /efa/pas/pa/n, read when the matching v element closes.
	 */
	private String currentParameterName;

	public StopFinderResponseHandler(ArrayList<Odv> possibleMatches, LiveUpdateListener listener,
									 StopFinderRequest liveUpdateSource) {
		this.possibleMatches = possibleMatches;
		this.listener = listener;
		this.liveUpdateSource = liveUpdateSource;
	}

	public void abort() {
		// Checked by every callback; the parser keeps reading, but nothing more is recorded.
		isAborting = true;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (isAborting == false) {
			super.characters(ch, start, length);
			innerText += new String(ch, start, length);
		}
	}

	@Override
	public void endDocument() throws SAXException {
		if (isAborting == false) {
			android.util.Log.d("Xml Parsing", "Finished Xml parsing for STOP_FINDER");
			printResponseStats();
			super.endDocument();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (isAborting == false) {
			super.endElement(uri, localName, qName);

			// Replacing T lets SimpleDateFormat read the server's yyyy-MM-ddTHH:mm:ss form. The
			// stored value is local minus server milliseconds, and 0 when parsing fails.
			if (xPath.equals("/efa/now")) {
				try {
					String serverTime = innerText.replace("T", " ");
					Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(serverTime);
					long timeDifference = System.currentTimeMillis() - date.getTime();
					GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", timeDifference);
				} catch (ParseException e) {
					GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", 0);
					e.printStackTrace();
				}
			}

			if (xPath.equals("/efa/pas/pa/n")){
				currentParameterName = innerText;
			}

			if (xPath.equals("/efa/pas/pa/v")){
				if (currentParameterName.equals("sessionID")){
					MDVLogger.d("STOPFINDER_REQUEST", "STOPFINDER_REQUEST SessionID="+innerText);
				}else if (currentParameterName.equals("serverID")){
					MDVLogger.d("STOPFINDER_REQUEST", "STOPFINDER_REQUEST ServerID="+innerText);
				}
			}
					
				
			if (currentOdv != null) {
				// Server placeholders in the name are replaced with localized words. A name that
				// contains the unknown-point placeholder becomes the localized UnknownPoint text.
				if (xPath.equals("/efa/sf/p/n")) {
					if (innerText != null) {
						String translation = I18n.get("CROSSING_SEPARATOR");
						innerText = innerText.replaceAll("\\$XINT\\$", translation);

						translation = I18n.get("NORTH");
						innerText = innerText.replaceAll("\\$N\\$", translation);

						translation = I18n.get("EAST");
						innerText = innerText.replaceAll("\\$E\\$", translation);

						translation = I18n.get("SOUTH");
						innerText = innerText.replaceAll("\\$S\\$", translation);

						translation = I18n.get("WEST");
						innerText = innerText.replaceAll("\\$W\\$", translation);
					}

					if (innerText.contains("$UNKNOWN_POINT$"))
						currentOdv.setName(I18n.get("UnknownPoint"));
					else
						currentOdv.setName(innerText);
				} else if (xPath.equals("/efa/sf/p/ty")) {
					currentOdv.setType(innerText);
				} else if (xPath.equals("/efa/sf/p/ms")) {

					// Only the first comma-separated value is kept, e.g. 5,2 sets 5.
					String[] msValues = innerText.split(",");

					currentOdv.setMajorMot(Integer.parseInt(msValues[0]));
				} else if (xPath.equals("/efa/sf/p/r/stateless")) {
					currentOdv.setStatelessID(innerText);
				} else if (xPath.equals("/efa/sf/p/r/id")) {
					currentOdv.setID(innerText);
				} else if (xPath.equals("/efa/sf/p/r/gid")) {
					currentOdv.getAdditionalStopInformation().globalId = innerText;
				} else if (xPath.equals("/efa/sf/p/r/omc")) {
					currentOdv.setOmc(Integer.parseInt(innerText));
				} else if (xPath.equals("/efa/sf/p/r/pid")) {
					currentOdv.setPlaceID(Integer.parseInt(innerText));
				} else if (xPath.equals("/efa/sf/p/r/pc")) {
					currentOdv.setPlaceName(innerText);
				} else if (xPath.equals("/efa/sf/p/ds")) {
					currentOdv.getAttributes().put("RoutedDistance", innerText);
				} else if (xPath.equals("/efa/sf/p/r/c")) {
					String lat;
					String lon;
					String[] coords = innerText.split(",");
					// Needs exactly two parts: the first goes to X and the second to Y. Any other
					// count leaves the coordinates unchanged.
					if (coords.length == 2) {
						lat = coords[0];
						lon = coords[1];

						currentOdv.setCoordX(Float.parseFloat(lat));
						currentOdv.setCoordY(Float.parseFloat(lon));
					}
				} else if (xPath.equals("/efa/sf/p/qal")) {
					currentOdv.setMatchQuality(Integer.parseInt(innerText));
				} else if (xPath.equals("/efa/sf/p/lis/lk/n")) {
					// Link fields fill currentLink, which was created when lk started; the
					// finished link is appended when lk closes.
					currentLink.setLabel(innerText);
				} else if (xPath.equals("/efa/sf/p/lis/lk/ty")) {
					currentLink.setType(innerText);
				} else if (xPath.equals("/efa/sf/p/lis/lk/hr")) {
					currentLink.setUrl(innerText);
				} else if (xPath.equals("/efa/sf/p/lis/lk")) {
					currentOdv.getLinks().add(currentLink);
				}

				// When a point closes, an unknown-point name is replaced by the place name if that
				// is non-empty and not itself unknown.
				if (xPath.equals("/efa/sf/p")) {
					if (currentOdv.getName().equals(I18n.get("UnknownPoint")) && currentOdv.getPlaceName() != null
							&& currentOdv.getPlaceName().length() > 0
							&& !currentOdv.getPlaceName().equals(I18n.get("UnknownPoint")))
						currentOdv.setName(currentOdv.getPlaceName());

					// Points whose full name holds only spaces and commas are dropped; e.g. ", "
					// strips to empty.
					String s = currentOdv.getFullName().replaceAll(" ", "");
					s = s.replaceAll(",", "");
					if (s.length() > 0) {
						possibleMatches.add(currentOdv);
						if (listener != null) {
							try {
								listener.onContentUpdate(liveUpdateSource, currentOdv);
								// currentOdv is cleared only after the listener call succeeds.
								currentOdv = null;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}

			}

			// Removes the last segment so the path matches the parent again, e.g. /efa/sf/p/n back
			// to /efa/sf/p.
			StringBuilder xPathBuilder = new StringBuilder(xPath);
			xPathBuilder.delete(xPath.lastIndexOf("/"), xPath.length());
			xPath = xPathBuilder.toString();
		}
	}

	public LiveUpdateListener getListener() {
		return listener;
	}

	/**
	 * Logs the minimum, maximum and integer average of match quality. With no matches, min stays
	 * Integer.MAX_VALUE and the average stays 0.
	 */
	protected void printResponseStats() {
		int avgMQ = 0;
		int maxMQ = 0;
		int minMQ = Integer.MAX_VALUE;
		for (Odv odv : possibleMatches) {
			avgMQ += odv.getMatchQuality();
			if (odv.getMatchQuality() > maxMQ)
				maxMQ = odv.getMatchQuality();
			if (odv.getMatchQuality() < minMQ)
				minMQ = odv.getMatchQuality();
		}
		if (possibleMatches.size() > 0)
			avgMQ /= possibleMatches.size();
		Log.v("STOP_FINDER", "Match quality (min, max, avg): " + minMQ + "-" + maxMQ + " (" + avgMQ + ")");
	}

	public void setListener(LiveUpdateListener listener) {
		this.listener = listener;
	}

	@Override
	public void startDocument() throws SAXException {
		if (isAborting == false) {
			super.startDocument();
			// Clears the shared list so results from an earlier parse into the same list do not
			// remain.
			possibleMatches.clear();
			android.util.Log.d("Xml Parsing", "Starting Xml parsing for STOP_FINDER");
		}
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if (isAborting == false) {
			super.startElement(uri, localName, name, attributes);
			innerText = "";

			xPath += "/" + localName;

			// Each point start creates a fresh Odv and records its start time.
			if (xPath.equals("/efa/sf/p")) {
				currentOdv = new Odv();
				begin = System.currentTimeMillis();
			} else if (xPath.equals("/efa/sf/p/lis/lk")) {
				currentLink = new Link();
			}
		}
	}
}
