/*
 * Turns the SAX events of a coordinate reply into Odv objects. startElement opens a fresh Odv when
 * the path reaches an object element. endElement sends each child element's trimmed text to
 * endField under its path relative to the object. Closing the object appends the Odv to the
 * caller's list and notifies the live listener. Both callbacks do nothing once the handler is
 * inactive, and they rely on the base class's path and text tracking: super runs before the path
 * is read on start, and after it is used on end.
 */
package com.ixvatro.efa.http.coord;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaResponseHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import java.util.ArrayList;

/**
 * Reads the objects of a coordinate reply into Odvs; each complete object is added to the list
 * and passed to the live listener (source: this handler). Format, compact "efa" dialect:
 * <pre>
 * /efa/ci/pis/pi              one object: n (name), ty (Odv type: stop, poiPoint, poiArea…),
 *                             ms (means of transport, first = major), ds (distance in m),
 *                             r/{id, stateless, gid, omc, pid, pc (place), c "x,y"},
 *                             attrs/attr/{n,v} (e.g. POI_DRAW_CLASS, RealtimeAvailable),
 *                             realtime/{free, occ} (free and occupied places of park objects)
 * </pre>
 */
public class CoordResponseHandler extends EfaResponseHandler {
	private static final String OBJECT = "/efa/ci/pis/pi";

	/**
	 * Owned by the caller; objects are appended in reply order and never cleared here.
	 */
	private final ArrayList<Odv> matches;
	private LiveUpdateListener liveListener;
	private Odv odv;
	/**
	 * Name from the last attrs/attr/n seen; the following attr/v is stored under it, so n must
	 * come before v within one attr.
	 */
	private String attrName;

	public CoordResponseHandler(ArrayList<Odv> matches) {
		this.matches = matches;
	}

	public void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (!isActive())
			return;
		super.startElement(uri, localName, qName, attributes);
		// Each object starts from a fresh Odv, so fields never carry over from the previous
		// object.
		if (getPath().equals(OBJECT))
			odv = new Odv();
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (!isActive())
			return;
		String p = getPath();
		String text = getText().trim();
		// Example: the path OBJECT + "/r/id" becomes the field "r/id" once OBJECT and the slash
		// are cut off.
		if (p.startsWith(OBJECT + "/"))
			endField(p.substring(OBJECT.length() + 1), text);
		else if (p.equals(OBJECT)) {
			matches.add(odv);
			if (liveListener != null)
				liveListener.onContentUpdate(this, odv);
		}
		// Called last so that getPath still ends in the closing element while the fields above are
		// routed.
		super.endElement(uri, localName, qName);
	}

	private void endField(String field, String text) {
		// Only the first means of transport counts, so ms "3,5" sets major MOT 3. Numeric fields
		// with empty text are skipped and keep the Odv's own value, and ds is kept as the
		// RoutedDistance attribute string rather than a number.
		if (field.equals("n"))
			odv.setName(text);
		else if (field.equals("ty"))
			odv.setType(text);
		else if (field.equals("ms") && text.length() > 0)
			odv.setMajorMot(Integer.parseInt(text.split(",")[0].trim()));
		else if (field.equals("ds"))
			odv.addAttribute("RoutedDistance", text);
		else if (field.equals("r/id"))
			odv.setID(text);
		else if (field.equals("r/stateless"))
			odv.setStatelessID(text);
		else if (field.equals("r/gid"))
			odv.getAdditionalStopInformation().globalId = text;
		else if (field.equals("r/omc") && text.length() > 0)
			odv.setOmc(Integer.parseInt(text));
		else if (field.equals("r/pid") && text.length() > 0)
			odv.setPlaceID(Integer.parseInt(text));
		else if (field.equals("r/pc"))
			odv.setPlaceName(text);
		else if (field.equals("r/c")) {
			setCoords(odv, text);
		} else if (field.equals("attrs/attr/n"))
			attrName = text;
		else if (field.equals("attrs/attr/v"))
			odv.addAttribute(attrName, text);
		else if (field.equals("realtime/free") && text.length() > 0)
			realTimeInfo().freePlaces = Double.parseDouble(text);
		else if (field.equals("realtime/occ") && text.length() > 0)
			realTimeInfo().occupiedPlaces = Double.parseDouble(text);
	}

	/**
	 * Creates the CoordInfoDetails on first use, so free and occupied counts can arrive in either
	 * order and still share one object.
	 */
	private Odv.CoordInfoDetails.RealTimeInfo realTimeInfo() {
		if (odv.getCoordInfoDetails() == null)
			odv.setCoordInfoDetails(new Odv.CoordInfoDetails());
		return odv.getCoordInfoDetails().realTimeInfo;
	}
}
