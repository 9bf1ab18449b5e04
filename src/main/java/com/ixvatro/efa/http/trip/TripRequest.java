/*
 * Builds the trip request URL from the origin, the destination, the via points and any options set
 * before sending, and handles the reply. onResponseReceived keeps the raw bytes, creates a fresh
 * TripResponseHandler wired to the live listener, parses, stores the server id and finishes. abort
 * is passed on to that handler as well. Options that were never set keep -1 or false and add no
 * parameter.
 */
package com.ixvatro.efa.http.trip;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.http.EfaRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The journey planner's trip request (XML_TRIP_REQUEST2) from origin to destination over the via
 * points. The reply is kept as bytes (getResponse) and parsed by a TripResponseHandler, which
 * passes each trip to the live listener; the listener hears onResponseReceived at the end.
 * URL: base/XML_TRIP_REQUEST2?[sessionID=0&requestID=0&]language=L&coordOutputFormat=MAP
 * &useRealtime=0|1&&lt;origin params&gt;&&lt;destination params&gt;[&&lt;via params&gt;&viaMOT=N]
 * [&itdDate=yyyyMMdd&itdTime=HHmm&itdTripDateTimeDepArr=dep|arr][&calcNumberOfTrips=N]
 * [&realDesc=N][&useProxFootSearch…][&additional][&permanent].
 */
public class TripRequest extends EfaRequest {
	private final Odv origin;
	private final Odv destination;
	private final ArrayList<ViaPoint> vias = new ArrayList<ViaPoint>();
	/**
	 * Milliseconds since the epoch; -1 means no date and time are sent.
	 */
	private long calcTime = -1;
	private boolean isArrival;
	private int numberOfTrips = -1;
	private int realDesc = -1;
	private boolean useRealtime;
	private boolean disabilityRouting;
	private boolean doNotShowTripsBeforeCalcTime;
	private boolean useCompanionViaCalculationParameters;
	private byte[] response;
	/**
	 * The handler of the latest reply, null until one arrives; kept so that abort can reach it.
	 */
	private TripResponseHandler handler;
	private String lastServerID;

	public TripRequest(Odv origin, Odv destination, IHttpListener listener) {
		super(new HashMap<String, String>(), listener);
		this.origin = origin;
		this.destination = destination;
	}

	@Override
	public void abort() {
		super.abort();
		// Null before any reply, so an abort before then reaches only the request itself.
		if (handler != null)
			handler.abort();
	}

	public void addViaPoint(ViaPoint via) {
		vias.add(via);
	}

	@Override
	public String generateUrl() {
		String url = withSlash(getBaseUrl()) + "XML_TRIP_REQUEST2?";
		// When the base class requires a session, sessionID=0 and requestID=0 are sent with the
		// request.
		if (requiresEFASession)
			url += "sessionID=0&requestID=0&";
		url += "language=" + I18n.usedLanguage;
		url += "&coordOutputFormat=" + Odv.DEFAULT_MAP_TYPE;
		url += "&useRealtime=" + (useRealtime ? "1" : "0");
		url += "&" + origin.getParameterString("origin", HttpRequest.URL_CHARSET_NAME);
		url += "&" + destination.getParameterString("destination", HttpRequest.URL_CHARSET_NAME);
		// Vias are sent in the order they were added; each viaMOT follows its own via and is left
		// out when that via's MOT is -1.
		for (ViaPoint via : vias) {
			url += "&" + via.getPoint().getParameterString("via", HttpRequest.URL_CHARSET_NAME);
			if (via.getMot() != -1)
				url += "&viaMOT=" + via.getMot();
		}
		// Date and time are formatted in the device's default time zone. Example: an arrival at
		// 14:05 gives itdTime=1405 and itdTripDateTimeDepArr=arr.
		if (calcTime != -1) {
			url += "&itdDate=" + new SimpleDateFormat("yyyyMMdd").format(new Date(calcTime));
			url += "&itdTime=" + new SimpleDateFormat("HHmm").format(new Date(calcTime));
			url += "&itdTripDateTimeDepArr=" + (isArrival ? "arr" : "dep");
		}
		// A trip count of zero or less adds no parameter; the same holds for realDesc.
		if (numberOfTrips > 0)
			url += "&calcNumberOfTrips=" + numberOfTrips;
		if (realDesc > 0)
			url += "&realDesc=" + realDesc;
		if (disabilityRouting)
			url += "&imparedOptionsActive=1&wheelchair=on&noSolidStairs=on";
		if (doNotShowTripsBeforeCalcTime)
			url += "&itdTripDateTimeDepArrTolerance=0";
		if (useCompanionViaCalculationParameters)
			url += "&calcOneDirection=1&noAlt=1";
		// The per-request additional parameters come first, then the permanent ones.
		url = withParameters(url, generateAdditionalParameterString());
		return withParameters(url, permanentAdditionalParameterString);
	}

	/** The server id the last reply named. */
	public String getLastServerID() {
		return lastServerID;
	}

	/** The bytes of the last reply, null before one arrived. */
	public byte[] getResponse() {
		return response;
	}

	public void setCalcTime(long calcTime, boolean isArrival) {
		this.calcTime = calcTime;
		this.isArrival = isArrival;
	}

	public void setDisabilityRouting(boolean disabilityRouting) {
		this.disabilityRouting = disabilityRouting;
	}

	public void setDoNotShowTripsBeforeCalcTime(boolean doNotShowTripsBeforeCalcTime) {
		this.doNotShowTripsBeforeCalcTime = doNotShowTripsBeforeCalcTime;
	}

	public void setNumberOfTrips(int numberOfTrips) {
		this.numberOfTrips = numberOfTrips;
	}

	public void setRealDesc(int realDesc) {
		this.realDesc = realDesc;
	}

	public void setUseCompanionViaCalculationParameters(boolean useCompanionViaCalculationParameters) {
		this.useCompanionViaCalculationParameters = useCompanionViaCalculationParameters;
	}

	public void setUseRealtime(boolean useRealtime) {
		this.useRealtime = useRealtime;
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		// Nothing is read once the request is no longer active.
		if (!isActive())
			return;
		response = HttpRequest.readStreamToArray(request.getInputStream());
		// A fresh handler and list for each reply; the list is not kept, so trips reach callers
		// through the live listener.
		handler = new TripResponseHandler(new ArrayList<Trip>(), this);
		handler.setLiveListener(getLiveListener());
		HttpRequest.parseXmlResponse(response, handler);
		// Read only after parsing has run over the whole reply.
		lastServerID = handler.getServerID();
		finish(request);
	}
}
