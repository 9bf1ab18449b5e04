/*
 * Asks for the stops of one line and turns the reply into Line objects, each with a
 * LineStopSequence of stops and of the path pieces between them. generateUrl reads the active
 * profile's config. onResponseReceived clears the list and parses with the nested Handler. The
 * Handler keeps the line, stop and serving line being built, and attaches each to its parent when
 * its element closes.
 */
package com.ixvatro.efa.http.linestop;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.LineStopSequence;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.http.EfaRequest;
import com.ixvatro.efa.http.EfaResponseHandler;
import com.ixvatro.efa.profile.ProfileManager;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import java.util.ArrayList;

/**
 * The stop sequence of a line (XML_LINESTOP_REQUEST, stopReqType=SEQ), optionally with the lines
 * serving each stop. URL: base/XML_LINESTOP_REQUEST?language=L&stopReqType=SEQ&line=&lt;EFA line
 * id&gt;&coordOutputFormat=MAP[&withServingLines=1][&LineStopsRequest_AdditionalParameters];
 * base: LineStopsRequest_BaseUrl, else BaseUrl. Reply, compact "efa" dialect:
 * <pre>
 * /efa/services/sv                 one line: n, nu, de, des, ty (MOT), dv/{li, branch, su, dct, pr, ne}
 * /efa/services/sv/ss/s            its stops in order: n, pc, r/{id, c "x,y"}, ms (MOTs "a,b"),
 *                                  zs/z (tariff zones), lns/li/{n, nu, ty, dv/…} (serving lines)
 * /efa/services/sv/pts/pt          the path from one stop to the next, "x,y x,y …"
 * </pre>
 */
public class LineStopsRequest extends EfaRequest {
	private final Line line;
	private final boolean withServingLines;
	private final ArrayList<Line> lines = new ArrayList<Line>();

	public LineStopsRequest(Line line, boolean withServingLines, IHttpListener listener) {
		super(null, listener);
		this.line = line;
		this.withServingLines = withServingLines;
	}

	@Override
	public String generateUrl() {
		AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey());
		String url = withSlash(efa.LineStopsRequest_BaseUrl != null ? efa.LineStopsRequest_BaseUrl : efa.BaseUrl);
		url += "XML_LINESTOP_REQUEST?language=" + I18n.usedLanguage;
		url += "&stopReqType=SEQ";
		// Spaces in the line id are encoded as %20; all other characters are passed as they are.
		url += "&line=" + line.getEfaLineID().replace(" ", "%20");
		url += "&coordOutputFormat=" + AppConfig.getInstance().Map_Name;
		// Only with this flag does the reply carry lns/li elements for each stop.
		if (withServingLines)
			url += "&withServingLines=1";
		return withParameters(url, efa.LineStopsRequest_AdditionalParameters);
	}

	/** The lines of the last reply, each with its stop sequence. */
	public ArrayList<Line> getLines() {
		return lines;
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		lines.clear();
		HttpRequest.parseXmlResponse(HttpRequest.readStreamToArray(request.getInputStream()), new Handler(lines));
		finish(request);
	}

	/** Reads the reply described above. */
	static class Handler extends EfaResponseHandler {
		private static final String LINE = "/efa/services/sv";
		private static final String STOP = LINE + "/ss/s";
		/**
		 * The caller's list; lines are appended in reply order.
		 */
		private final ArrayList<Line> lines;
		/**
		 * current, stop and servingLine are the objects being built; each is replaced when its
		 * element opens and attached to its parent when it closes.
		 */
		private Line current;
		private Odv stop;
		private Line servingLine;

		Handler(ArrayList<Line> lines) {
			this.lines = lines;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			String p = getPath();
			if (p.equals(LINE)) {
				current = new Line();
				// Each line gets its own empty sequence, which the stops and routes below it fill.
				current.setLineStopSequence(new LineStopSequence());
			} else if (p.equals(STOP)) {
				stop = new Odv();
				// Every stop in a sequence is typed as a stop, because the reply gives it no type.
				stop.setType(Odv.TYPE_ODV_STOP);
			} else if (p.equals(STOP + "/lns/li"))
				servingLine = new Line();
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			String p = getPath();
			String text = getText().trim();
			// The checks run from most to least specific. Stop paths also start with LINE + "/",
			// and serving line fields also start with STOP + "/", so reordering would send fields
			// to the wrong object. STOP.length() + 8 cuts "/lns/li/", so .../lns/li/nu becomes nu.
			if (p.equals(LINE))
				lines.add(current);
			else if (p.equals(STOP))
				current.getLineStopSequence().getStops().add(stop);
			else if (p.equals(STOP + "/lns/li"))
				stop.getServingLines().add(servingLine);
			else if (p.startsWith(STOP + "/lns/li/"))
				lineField(servingLine, p.substring(STOP.length() + 8), text);
			else if (p.startsWith(STOP + "/"))
				stopField(p.substring(STOP.length() + 1), text);
			else if (p.equals(LINE + "/pts/pt")) {
				// Each pts/pt text becomes one Route in the map's coordinate format; routes are
				// kept in reply order, one per leg from one stop to the next.
				Route route = new Route(AppConfig.getInstance().Map_Name);
				Route.parseRoute(route, text, 0);
				current.getLineStopSequence().getRoutes().add(route);
			} else if (p.startsWith(LINE + "/"))
				lineField(current, p.substring(LINE.length() + 1), text);
			super.endElement(uri, localName, qName);
		}

		private void stopField(String field, String text) {
			if (setPointField(stop, field, text))
				return;
			// Example: ms "5, 7" adds 5 and 7 to the available MOTs and makes the first in that
			// list the major one. Empty text changes neither.
			if (field.equals("ms") && text.length() > 0) {
				for (String mot : text.split(","))
					stop.getAvailableMots().add(Integer.parseInt(mot.trim()));
				stop.setMajorMot(stop.getAvailableMots().get(0));
			} else if (field.equals("zs/z"))
				stop.getTariffZones().add(text);
		}

		/**
		 * Used for both the line and its serving lines; the base class's fields are tried first,
		 * then the ones only this reply has.
		 */
		private static void lineField(Line line, String field, String text) {
			if (setLineField(line, field, text))
				return;
			if (field.equals("de"))
				line.setDescription(text);
			else if (field.equals("des"))
				line.setDestination(text);
			else if (field.equals("ty") && text.length() > 0)
				line.setMotType(Integer.parseInt(text));
			else if (field.equals("dv/branch"))
				line.setBranch(text);
		}
	}
}
