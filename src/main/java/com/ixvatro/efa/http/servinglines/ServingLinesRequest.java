package com.ixvatro.efa.http.servinglines;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.HashMap;

/**
 * An EFA request to get information about the departures of a stop point,
 * including lines, travel time, etc.
 * 
 * 
 */
public class ServingLinesRequest extends HttpGetRequest implements IHttpListener {

	private ServingLinesResponseHandler handler;

	/**
	 * The coordinate output format.
	 */
	private String coordOutputFormat = "WGS84[DD.ddddd]";

	/**
	 * The departure date and time of the request as stamp (ms since 1970).
	 */
	private long departureTime = 0;

	/**
	 * Indicates whether previous stops should be deleted.
	 */
	private boolean deleteAssignedStop = true;

	/**
	 * Indicates whether the departure time should be interpreted as an arrival
	 * time.
	 */
	private boolean isArrivalTime = false;

	/**
	 * The listener for the request results.
	 */
	private IHttpListener listener = null;

	/**
	 * The stop for which the serving lines are requested.
	 */
	protected Odv odv = null;

	/**
	 * The request retries.
	 */
	private int retries = 0;

	/**
	 * Defines whether the request should be able to return realtime data.
	 */
	private boolean useRealtime = true;

	/**
	 * The raw response from the server.
	 */
	private byte[] response;

	/**
	 * Converts the ID to the corresponding ID for the departure request.
	 * 
	 * @param stopID
	 *            The ID that needs to be converted.
	 * @return the converted ID.
	 */
	private static String getConvertedStopID(String stopID) {
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();

		int defaultSubnet = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_DefaultSubnet;
		@SuppressWarnings("unchecked")
		HashMap<String, String> StopIDConversion = (HashMap<String, String>) GlobalDataManager.getInstance().getGlobalValue(efaKey + ".DepartureRequest.StopIDConversion");
		String newID = stopID;
		if (StopIDConversion != null) {
			// IDs longer than five digits and not starting with "800" are reduced modulo the
			// default subnet; for example 9001234 with subnet 1000000 gives 1234, kept only when
			// below 100000.
			if ((newID.length() > 5) && (defaultSubnet != 0) && (!newID.startsWith("800")) && newID.matches("\\d+")) {
				// Integer.parseInt throws for values beyond int range.
				int originalID = Integer.parseInt(newID);
				int id = originalID % defaultSubnet;
				if (id < 100000) {
					newID = "" + id;
				}
			}
			int preInt = -1;
			String currentNet = null;
			// A mapped entry must have the form "id;net"; any other form leaves the ID and net
			// unchanged.
			if ((StopIDConversion != null) && (StopIDConversion.containsKey(newID))) {
				String[] split = StopIDConversion.get(newID).split(";");
				if (split.length == 2) {
					newID = split[0];
					currentNet = split[1];
				}
			}
			int toAdd = -1;
			// A net from the conversion table picks its own subnet offset when configured and
			// positive; otherwise the default subnet is used when positive.
			if ((currentNet != null)) {
				if (AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_Subnets.containsKey(currentNet)) {
					preInt = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_Subnets.get(currentNet);
				}
				if (preInt > 0) {
					toAdd = preInt;
				}
			}
			if (toAdd == -1) {
				if (defaultSubnet > 0) {
					toAdd = defaultSubnet;
				}
			}
			if (toAdd > 0) {
				// Only IDs of one to six characters get the offset, for example 1234 with offset
				// 1000000 gives 1001234.
				if ((newID.length() > 0) && (newID.length() < 7))
					newID = "" + (Integer.parseInt(newID) + toAdd);
			}
		}
		// Without a conversion table in the global data the ID is returned unchanged.
		return newID;
	}

	/**
	 * Constructs a departure request.
	 * 
	 * 
	 * @param odv
	 *            The point for which the servinglines should be found.
	 * @param listener
	 *            The request listener.
	 */
	public ServingLinesRequest(Odv odv, IHttpListener listener) {

		this.odv = odv;
		this.listener = listener;
	}

	/**
	 * Aborts the request.
	 */
	@Override
	public void abort() {
		// The handler is aborted too, so parsing in progress stops and no result is passed on.
		super.abort();
		if (handler != null) {
			handler.abort();
		}
	}

	/**
	 * Generates the URL for the request.
	 * 
	 * @return The URL for the HTTP request.
	 */
	@Override
	public String generateUrl() {
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_BaseUrl;
		if (baseUrl == null) {
			baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		}
		String result = baseUrl;
		if (!result.endsWith("/")) {
			result += "/";
		}

		result += "XML_DM_REQUEST?";
		result += "itdLPxx_services=1";
		if (deleteAssignedStop) {
			result += "&";
			result += "deleteAssignedStops_dm=1";
		}
		result += "&";
		result += "lsShowTrainsExplicit=1";
		result += "&";
		if (departureTime > 0) {
			int time = DateTimeHelper.getTimeAsInt(departureTime);
			String timeStr = "" + time;
			// prepend a 0 if time is smaller than 1000
			if (time < 1000) {
				timeStr = "0" + time;
			}
			result += "itdTime=" + timeStr + "&";
			int date = DateTimeHelper.getDateAsInt(departureTime);
			result += "itdDate=" + date + "&";
		}
		if (isArrivalTime) {
			result += "itdDateTimeDepArr=arr&";
		}
		// A copy gets the converted ID so the stored stop keeps its own ID.
		Odv odv = this.odv.copy();
		odv.setID(getConvertedStopID(odv.getID()));
		result += odv.getParameterString("dm", HttpRequest.URL_CHARSET_NAME);
		String additionalParams = generateAdditionalParameterString();
		if ((additionalParams) != null && (additionalParams.length() > 0)) {
			result += "&";
			result += additionalParams;
		}
		String permanentParams = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_AdditionalParameters;
		if (permanentParams != null) {
			result += "&";
			result += permanentParams;
		}

		return result;
	}

	/**
	 * Returns the coordOutputFormat parameter of this request.
	 * 
	 * @return the coordinate output format parameter.
	 */
	public String getCoordOutputFormat() {

		return coordOutputFormat;
	}

	/**
	 * Gets the date and time of the departures that are requested by this
	 * request.
	 * 
	 * @return the date and time of the departures that are requested by this
	 *         request as a stamp in ms since 1970.
	 */
	public long getDepartureTime() {

		return departureTime;
	}

	/**
	 * Returns the stop for which the serving lines are requested.
	 * 
	 * @return the stop for which the serving lines are requested.
	 */
	public Odv getStopWithServingLines() {
		return odv;
	}

	/**
	 * Indicates whether this request should be able to return realtime data.
	 * 
	 * @return true, if the results of this request may contain realtime data,
	 *         false otherwise.
	 */
	public boolean isUseRealtime() {

		return useRealtime;
	}

	@Override
	public void onAborted(HttpRequest httpRequest) {

		// Retries reuse this object as listener, at most three times while still active.
		if (isActive() && (retries < 3)) {
			// stop trying after 3 retries
			retries++;
			String url = generateUrl();
			setActive(true);
			HttpRequest.request(url, false, this);
		} else {

			setReturnCode(httpRequest.getReturnCode());
			if (listener != null) {
				listener.onAborted(this);
			}
		}
	}

	@Override
	public void onContentUpdate(HttpRequest httpRequest) {

	}

	@Override
	public void onResponseReceived(HttpRequest httpRequest) {
		// A response that arrives after the request became inactive is ignored.
		if (isActive()) {
			// parse the response with the sax parser and pass the data to the
			// stop
			handler = new ServingLinesResponseHandler(odv, this);
			long start = System.currentTimeMillis();
			response = HttpRequest.readStreamToArray(httpRequest.getInputStream());
			HttpRequest.parseXmlResponse(response, handler);
			// The handler may be aborted during parsing; then the listener is not told about the
			// response.
			if (handler.isActive()) {
				long stop = System.currentTimeMillis();
				Log.v("ServingLinesRequest", "Parsing took " + (stop - start) + "ms.");
				setReturnCode(httpRequest.getReturnCode());

				if (listener != null) {
					listener.onResponseReceived(this);
				}
			}
		}
	}

	/**
	 * Sets the coordinate output format parameter of this request.
	 * 
	 * @param coordOutputFormat
	 *            The coordinate output format parameter as String.
	 */
	public void setCoordOutputFormat(String coordOutputFormat) {

		this.coordOutputFormat = coordOutputFormat;
	}

	/**
	 * Sets the date and time of the searched stops as a stamp in ms since 1970.
	 * 
	 * @param departureTime
	 *            the departure or arrival time for the stops to search.
	 */
	public void setDepartureTime(long departureTime) {

		this.departureTime = departureTime;
	}

	/**
	 * Sets the date and time of the searched stops as a stamp in ms since 1970.
	 * 
	 * @param departureTime
	 *            The departure or arrival time for the stops to search.
	 * @param isArrivalTime
	 *            Whether the given time should be interpreted as an arrival
	 *            time.
	 */
	public void setDepartureTime(long departureTime, boolean isArrivalTime) {

		this.departureTime = departureTime;
		this.isArrivalTime = isArrivalTime;
	}

	/**
	 * Sets the deleteAssignedStop parameter, which indicates whether the
	 * previously seen stops should be deleted when calculating the results for
	 * this request.
	 * 
	 * @param enabled
	 *            The new value which indicates whether the previously seen
	 *            stops should be deleted when calculating the results for this
	 *            request.
	 */
	public void setDeleteAssignedStopEnabled(boolean enabled) {

		this.deleteAssignedStop = enabled;
	}

	/**
	 * Indicates whether this request should be able to return realtime data.
	 * 
	 * @param useRealtime
	 *            true, if the results of this request may contain realtime
	 *            data, false otherwise.
	 */
	public void setUseRealtime(boolean useRealtime) {

		this.useRealtime = useRealtime;
	}

	/**
	 * Starts the request.
	 */
	@Override
	public void start() {
		String url = generateUrl();
		// Usage events are tracked only when a profile manager instance exists.
		if (ProfileManager.getInstance() != null) {
			StateManager.getInstance().trackEvent("DepartureRequest", "OriginType", odv.getType(), 1);
			String s = odv.getFullName() + " [" + odv.getType() + ";" + odv.getID() + "]";
			StateManager.getInstance().trackEvent("DepartureRequest", "Origin", s, 1);
			String departureSettings = ProfileManager.getInstance().getDepartureParameterString();
			StateManager.getInstance().trackEvent("DepartureRequest", "Settings", departureSettings, 1);
		}
		// Must be active before the request is sent, because onResponseReceived and onAborted drop
		// results when inactive.
		setActive(true);

		HttpRequest.request(url, false, this);
	}
}
