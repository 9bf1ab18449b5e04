/*
 * Builds and runs a stop finder GET request and turns its XML reply into candidate Odv matches.
 * The constructor that is used fixes the lookup mode: free text, coordinates, an existing Odv,
 * assigned stops or a POI hierarchy. generateUrl reads those fields to choose the query
 * parameters. start sends the URL with this object as callback. onResponseReceived parses the
 * stream through a StopFinderResponseHandler that fills possibleMatches, and onAborted re-sends
 * before it passes the failure to the outer listener.
 */
package com.ixvatro.efa.http.point;

import android.util.Xml;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.poiHierarchy.PoiHierarchy;
import com.ixvatro.efa.profile.ProfileManager;

import java.net.URLEncoder;
import java.util.ArrayList;

public class StopFinderRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {

	private String coordInputFormat;
	private String coordOutputFormat = AppConfig.getInstance().Map_Name;
	private final IHttpListener listener;
	/**
	 * Integer.MAX_VALUE means no limit; only another value adds maxSizeHitList to the URL.
	 */
	private int maxNumberOfResults = Integer.MAX_VALUE;
	private int level;
	private Odv odv;
	private boolean onlyAssignedStops;
	private String purpose;
	private final ArrayList<Odv> possibleMatches = new ArrayList<Odv>();
	private boolean requestOnlyStops;
	/**
	 * Counts the re-sends done by onAborted, which stops at three.
	 */
	private int retries = 0;
	private boolean snapToObject;
	private final String text;
	/**
	 * Used as type_sf only in the plain coordinate branch of generateUrl.
	 */
	private String typeSf = "coord";
	/**
	 * When both are 0 and an odv is set, the plain lookup queries by the odv's ID instead.
	 */
	private double x, y;
	/**
	 * Parser of the latest response, kept so that abort can stop it partway through.
	 */
	private StopFinderResponseHandler handler;
	private boolean requestPoiOdvs;
	private PoiHierarchy poiHierarchy;

	/**
	 * snapToObject stays false here, so the coordinate name gets the Point suffix.
	 */
	public StopFinderRequest(double x, double y, int level, String coordInputFormat, IHttpListener listener) {
		super(null);
		this.text = null;
		this.x = x;
		this.y = y;
		this.level = level;
		this.coordInputFormat = coordInputFormat;
		this.listener = listener;
	}

	public StopFinderRequest(double x, double y, int level, String coordInputFormat, boolean snapToObject, IHttpListener listener) {
		super(null);
		this.text = null;
		this.x = x;
		this.y = y;
		this.level = level;
		this.coordInputFormat = coordInputFormat;
		this.snapToObject = snapToObject;
		this.listener = listener;
	}

	/**
	 * x and y stay 0, so the plain branch queries by odv.getID() unless onlyAssignedStops is set.
	 */
	public StopFinderRequest(Odv odv, String coordInputFormat, boolean onlyAssignedStops, IHttpListener listener) {
		super(null);
		this.text = null;
		this.odv = odv;
		this.coordInputFormat = coordInputFormat;
		this.onlyAssignedStops = onlyAssignedStops;
		this.listener = listener;
	}

	/**
	 * requestPoiOdvs sends generateUrl to the POI branch, which dereferences poiHierarchy.
	 */
	public StopFinderRequest(PoiHierarchy poiHierarchy, IHttpListener listener) {
		super(null);
		this.text = null;
		this.poiHierarchy = poiHierarchy;
		this.listener = listener;
		this.requestPoiOdvs = true;
	}

	/**
	 * Text takes precedence over every other mode in generateUrl.
	 */
	public StopFinderRequest(String text, IHttpListener listener) {
		super(null);
		this.text = text;
		this.listener = listener;
	}
	/**
	 * odv stays null, so the assigned-stops branch queries around the coordinate.
	 */
	public StopFinderRequest(boolean onlyAssignedStops, double x, double y, String coordInputFormat, IHttpListener listener) {
		super(null);
		this.text = null;
		this.x = x;
		this.y = y;
		this.coordInputFormat = coordInputFormat;
		this.onlyAssignedStops = onlyAssignedStops;
		this.listener = listener;
	}

	@Override
	public void abort() {
		super.abort();
		if (handler != null)
			handler.abort();
	}

	/**
	 * Uses the active EFA config: the stop finder base URL, else the general one, then fixed
	 * parameters. Exactly one mode branch follows, tried in the order text, assigned stops, POI,
	 * then coordinate or Odv, and generic and configured extra parameters come last. Returns an
	 * empty string when neither base URL is configured.
	 */
	@Override
	public String generateUrl() {
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		
		String url = AppConfig.getInstance().EfaConfigs.get(efaKey).StopFinderRequest_BaseUrl;
		if (url == null)
			url = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		

		if (url == null)
			return "";
		if (!url.endsWith("/"))
			url += "/";
		url += "XML_STOPFINDER_REQUEST?";
		url += "language=" + I18n.usedLanguage;
		url += "&coordOutputFormat=" + this.coordOutputFormat;
		url += "&locationServerActive=1";
		url += "&stateless=1";

		if (maxNumberOfResults != Integer.MAX_VALUE)
			url += "&maxSizeHitList=" + maxNumberOfResults;

		if (text != null) {
			// Encodes with the config's charset; any failure, such as an unsupported encoding
			// name, falls back to the platform-default URLEncoder.encode.
			try {
				String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;
				url += "&name_sf=" + URLEncoder.encode(text, encoding);
			} catch (Exception e) {
				url += "&name_sf=" + URLEncoder.encode(text);
			}
			url += "&type_sf=any";
		} else if (onlyAssignedStops) {
			if (odv != null) {
				url += "&name_sf=" + odv.getID();
				url += "&type_sf=any";
			} else {
				// Coordinate form is x:y:format:, e.g. x 1.5, y 2.0 and format XY give
				// 1.5:2.0:XY:.
				url += "&name_sf=" + x + ":" + y + ":" + coordInputFormat + ":";
				url += "&type_sf=coord";
				url += "&convertCoord2LocationServer=1";
			}
			url += "&itdLPxx_getAssignedStops=1";
		} else if (requestPoiOdvs) {
			url += "&nameHierarchy_sf=" + poiHierarchy.getHierarchy();
			url += "&nameInfo_sf=" + poiHierarchy.getHierarchy();
			url += "&type_sf=poi";
			url += "&placeInfo_sf=-1:-1";
			url += "&convertPOIsITKernel2LocationServer=1";
		}
		else {
			// Coordinates are used unless both are zero and an Odv is present; with no Odv, zeros
			// are still sent as coordinates.
			if (x != 0 || y != 0 || odv == null) {
				url += "&name_sf=" + x + ":" + y + ":" + coordInputFormat + ":";
				
				// The suffix turns 1.5:2.0:XY: into 1.5:2.0:XY:Point; with snapToObject the name
				// ends at the colon.
				if (!snapToObject) {
					url+="Point";
				}
				
				url += "&type_sf=" + typeSf;
			} else {
				url += "&name_sf=" + odv.getID();
				url += "&type_sf=any";
			}

			if (level != 0) {
				url += "&niveau_sf=" + level;
			}

			url += "&convertCoord2LocationServer=1&";
			if (AppConfig.getInstance().EfaConfigs.get(efaKey).StopFinderRequest_IncludeDoNotSearchForStopsParameter) {
				url += "&doNotSearchForStops_sf=1";
			}
			
		}

		if (requestOnlyStops) {
			url += "&anyObjFilter_sf=2";
		}

		// generic parameter list
		String parameters = generateAdditionalParameterString();
		if (parameters != null && parameters.length() > 0)
			url += "&" + parameters;

		// A purpose with its own entry replaces the general configured parameters instead of
		// adding to them.
		parameters = AppConfig.getInstance().EfaConfigs.get(efaKey).StopFinderRequest_AdditionalParameters;

		if (purpose != null && AppConfig.getInstance().EfaConfigs.get(efaKey).StopFinderRequest_Purpose_AdditionalParameters
				.containsKey(purpose))
			parameters = AppConfig.getInstance().EfaConfigs.get(efaKey).StopFinderRequest_Purpose_AdditionalParameters
					.get(purpose);

		if (parameters != null)
			url += "&" + parameters;

		return url;
	}

	public String getCoordOutputFormat() {
		return coordOutputFormat;
	}

	public Odv getOdv() {
		return odv;
	}

	public int getMaxNumberOfResults() {
		return maxNumberOfResults;
	}

	public ArrayList<Odv> getPossibleMatches() {
		return possibleMatches;
	}

	/**
	 * While the request is still active it re-sends the same URL, at most three times. After that,
	 * or once it is inactive, it copies the source's return code and reports the abort to the
	 * outer listener.
	 */
	@Override
	public void onAborted(HttpRequest source) {

		if (isActive() && retries < 3) {
			retries++;

			final String url = generateUrl();
			setActive(true);
			request(url, false, this);
		} else {
			setReturnCode(source.getReturnCode());
			if (listener != null)
				listener.onAborted(this);
		}
	}

	public void onContentUpdate(HttpRequest source) {
	}

	@Override
	public void onContentUpdate(Object source, Object newContent) {
		if (source instanceof StopFinderResponseHandler) {
			if (listener != null)
				listener.onContentUpdate(this);
		}
	}

	@Override
	public void onResponseReceived(HttpRequest source) {

		// The handler is created with this as its live listener, but setListener then replaces it
		// with getLiveListener(), so per-match updates go to whatever that returns.
		handler = new StopFinderResponseHandler(possibleMatches, this, this);
		handler.setListener(getLiveListener());
		try {
			// Any parse failure reports an abort and skips both the map-name step and
			// onResponseReceived.
			Xml.parse(source.getInputStream(), XML_ENCODING, handler);
		} catch (Exception e) {
			if (listener != null)
				listener.onAborted(this);
			return;
		}

		// set the mapName for the found Odvs
		for (Odv odv : possibleMatches) {
			odv.setMapName(coordOutputFormat);
		}

		if (listener != null)
			listener.onResponseReceived(this);
	}

	public void setCoordOutputFormat(String coordOutputFormat) {
		this.coordOutputFormat = coordOutputFormat;
	}

	public void setMaxNumberOfResults(int maxNumberOfResults) {
		this.maxNumberOfResults = maxNumberOfResults;
	}

	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}

	public void setRequestOnlyStops(boolean requestOnlyStops) {
		this.requestOnlyStops = requestOnlyStops;
	}

	public void setTypeSf(String typeSf) {
		this.typeSf = typeSf;
	}

	@Override
	public void start() {
		// This object is the callback, so success and aborts, retries included, come back to the
		// methods above.
		final String url = generateUrl();
		request(url, false, this);
	}
}
