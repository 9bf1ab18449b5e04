/*
 * Sends the elevation profile command for one result of an earlier trip request, named by its
 * session and request ids, and reads the reply into one ElevationData. Sizes are optional and must
 * be set before sending. The constructor passes no listener, so one is given through setListener.
 */
package com.ixvatro.efa.http.trip;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.http.EfaRequest;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.http.elevation.ElevationRequestResponseHandler;

/**
 * The elevation profile of a trip the server calculated before: a command on the trip request's
 * session. URL: base/XML_TRIP_REQUEST2?sessionID=S&requestID=R&language=L
 * &command=ElevationProfile%3A&lt;result index&gt;&imageFormat=PNG[&imageWidth=W][&imageHeight=H]
 * [&imageWidthO=…][&imageHeightO=…]&addYAxis=1[&permanent parameters]; a negative size is left
 * out. The reply is an elevation reply (see ElevationRequestResponseHandler).
 */
public class TripRequestCommandElevationProfile extends EfaRequest {
	private final String sessionId;
	private final String requestId;
	private final int resultIndex;
	/**
	 * -1 leaves a size out; 0 and above are sent, since the checks are >= 0.
	 */
	private int imageWidth = -1;
	private int imageHeight = -1;
	private int imageWidthScaled = -1;
	private int imageHeightScaled = -1;
	/**
	 * One object serves all replies; set only overwrites the values a reply contains, so values
	 * from an earlier reply can remain.
	 */
	private final ElevationData elevationData = new ElevationData();

	public TripRequestCommandElevationProfile(String sessionId, String requestId, int resultIndex) {
		super(null, null);
		this.sessionId = sessionId;
		this.requestId = requestId;
		this.resultIndex = resultIndex;
	}

	@Override
	public String generateUrl() {
		String url = withSlash(getBaseUrl()) + "XML_TRIP_REQUEST2?sessionID=" + sessionId + "&requestID=" + requestId;
		url += "&language=" + I18n.usedLanguage;
		// %3A is the encoded colon, so result index 2 gives command=ElevationProfile:2 once
		// decoded.
		url += "&command=ElevationProfile%3A" + resultIndex;
		url += "&imageFormat=PNG";
		if (imageWidth >= 0)
			url += "&imageWidth=" + imageWidth;
		if (imageHeight >= 0)
			url += "&imageHeight=" + imageHeight;
		if (imageWidthScaled >= 0)
			url += "&imageWidthO=" + imageWidthScaled;
		if (imageHeightScaled >= 0)
			url += "&imageHeightO=" + imageHeightScaled;
		url += "&addYAxis=1";
		return withParameters(url, permanentAdditionalParameterString);
	}

	/** The profile of the last reply. */
	public ElevationData getElevationData() {
		return elevationData;
	}

	public void setListener(IHttpListener listener) {
		// Fills the inherited listener that the constructor left null.
		this.listener = listener;
	}

	/** Image width and height, and the width and height of the scaled-down image, in pixels. */
	public void setSize(int imageWidth, int imageHeight, int imageWidthScaled, int imageHeightScaled) {
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.imageWidthScaled = imageWidthScaled;
		this.imageHeightScaled = imageHeightScaled;
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		// Nothing is read once the request is no longer active.
		if (!isActive())
			return;
		HttpRequest.parseXmlResponse(HttpRequest.readStreamToArray(request.getInputStream()),
				new ElevationRequestResponseHandler(elevationData));
		finish(request);
	}
}
