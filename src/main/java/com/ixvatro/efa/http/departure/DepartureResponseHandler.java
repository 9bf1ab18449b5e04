/*
 * Builds Departure objects from the SAX events of a departure monitor reply. When a departure
 * element opens, startElement begins a fresh Departure and forgets the planned and real dates.
 * endElement sends text under m/ to lineField for the departure's line and all other child text to
 * field. On closing, it appends the departure to the caller's list and notifies the live listener.
 * Nothing happens once the handler is inactive.
 */
package com.ixvatro.efa.http.departure;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.http.EfaResponseHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import java.util.ArrayList;

/**
 * Reads the departures (or arrivals) of a departure monitor reply; each complete departure is
 * added to the list and passed to the live listener (source: this handler). Format, compact "efa"
 * dialect:
 * <pre>
 * /efa/dps/dp            one departure: n (stop name), pc (place), pl (platform), ar (1 = arrival),
 *                        r/{id, c "x,y"}, st/{da yyyyMMdd, t HHmm, rda, rt} (planned, real time),
 *                        rtm (1 = real-time monitored), of (1 = cancelled), tc (trip code),
 *                        fr (coming from), des (towards), attrs/attr/{n,v},
 *                        m/{n, nu, ty (MOT; co instead with DepartureRequest_ForceUsingTypeAsMOT),
 *                        dv/{branch, li, su, dct, pr, ne}} (the line)
 * </pre>
 */
public class DepartureResponseHandler extends EfaResponseHandler {
	private static final String DEPARTURE = "/efa/dps/dp";

	private final ArrayList<Departure> departures;
	private LiveUpdateListener liveListener;
	private Departure departure;
	/**
	 * Date of the current departure, held until its time arrives; st/da must come before st/t,
	 * because the time is combined with whatever date is held at that moment.
	 */
	private String date;
	private String realDate;
	private String attrName;

	public DepartureResponseHandler(ArrayList<Departure> departures) {
		this.departures = departures;
	}

	public void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (!isActive())
			return;
		super.startElement(uri, localName, qName, attributes);
		if (getPath().equals(DEPARTURE)) {
			departure = new Departure();
			// Reset so that a departure without its own date never reuses the previous one's date.
			date = null;
			realDate = null;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (!isActive())
			return;
		String p = getPath();
		String text = getText().trim();
		// Line fields are tested first because their paths also start with DEPARTURE + "/". Adding
		// 3 to the length cuts "/m/", so .../m/dv/branch becomes dv/branch.
		if (p.startsWith(DEPARTURE + "/m/"))
			lineField(departure.getLine(), p.substring(DEPARTURE.length() + 3), text);
		else if (p.startsWith(DEPARTURE + "/"))
			field(p.substring(DEPARTURE.length() + 1), text);
		else if (p.equals(DEPARTURE)) {
			departures.add(departure);
			if (liveListener != null)
				liveListener.onContentUpdate(this, departure);
		}
		super.endElement(uri, localName, qName);
	}

	private void field(String field, String text) {
		// A departure point that carries an id is marked as a stop before the base class sees its
		// fields.
		if (field.equals("r/id"))
			departure.getDeparturePoint().setType("stop");
		// Fields that the base class's point helper takes (it returns true) go no further.
		if (setPointField(departure.getDeparturePoint(), field, text))
			return;
		// The platform is stored on both the departure and its point.
		if (field.equals("pl")) {
			departure.setPlatform(text);
			departure.getDeparturePoint().setPlatformString(text);
		} else if (field.equals("ar"))
			departure.setArrival("1".equals(text));
		else if (field.equals("st/da"))
			date = text;
		else if (field.equals("st/t"))
			departure.setPlannedDepartureTime(stamp(date, text));
		else if (field.equals("st/rda"))
			realDate = text;
		else if (field.equals("st/rt"))
			departure.setRealtimeDepartureTime(stamp(realDate, text));
		else if (field.equals("rtm"))
			departure.setRealtimeMonitored("1".equals(text));
		else if (field.equals("of"))
			departure.setOutfall("1".equals(text));
		else if (field.equals("tc"))
			departure.setTripCode(text);
		else if (field.equals("fr"))
			departure.setFromText(text);
		else if (field.equals("des"))
			departure.setTowardsText(text);
		else if (field.equals("attrs/attr/n"))
			attrName = text;
		else if (field.equals("attrs/attr/v"))
			departure.getGenericAttributes().put(attrName, text);
	}

	private void lineField(Line line, String field, String text) {
		// Picks the element that carries the MOT: ty by default, or co when the config flag is
		// set; the other element is ignored. Example: with the flag set, co "4" sets MOT 4 on both
		// the line and the departure. Empty text is skipped.
		boolean typeAsMot = AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT;
		if (setLineField(line, field, text))
			return;
		if ((field.equals("ty") && !typeAsMot || field.equals("co") && typeAsMot) && text.length() > 0) {
			line.setMotType(Integer.parseInt(text));
			departure.setMot(Integer.parseInt(text));
		} else if (field.equals("dv/branch"))
			line.setBranch(text);
	}
}
