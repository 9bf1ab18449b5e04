/*
 * Filters are collected before start and turned into numbered URL parameters in generateUrl. Each
 * reply is parsed by a fresh handler into foundMatches, which is cleared per reply and shared with
 * subclasses and callers as one live list. The handler reports to this request, which forwards
 * objects only while active. abort reaches both the HTTP layer and the running handler, so parsing
 * stops early and no end is reported.
 */
package com.ixvatro.efa.http.coord;

import android.content.Context;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaRequest;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The journey planner's coordinate request (XML_COORD_REQUEST): the stops, bus points, POIs, GIS
 * points and sharing vehicles within a radius around a point, one filter per object type.
 * URL: base/XML_COORD_REQUEST?[sessionID=0&requestID=0&]language=L&coordOutputFormat=MAP
 * &coord=x:y:MAP&inclFilter=1&max=N, then per filter i (1, 2, …): &type_i=T&radius_i=R
 * [&inclDrawClasses_i=…][&exclLayer_i=…][&inclPOIH_i=…][&vehicleType_i=…], then the
 * additional parameters and, unless ignored, CoordRequest_AdditionalParameters.
 * Base: the request's EfaConfig (setEfa) or the active one: CoordRequest_BaseUrl, else BaseUrl.
 * The reply is read by the handler class AppConfig.CoordRequest_ResponseHandler names (see
 * CoordResponseHandler); each object found goes to the live listener as soon as it is read.
 */
public class CoordRequest extends EfaRequest implements LiveUpdateListener {
	/**
	 * center supplies the coordinates and map name of the coord parameter, and the one radius is
	 * used for every filter.
	 */
	private final Odv center;
	private final int radius;
	protected final Context context;
	/**
	 * Any value of 0 or less, including the default -1, leaves the max parameter out.
	 */
	private int maxObjectNum = -1;
	private boolean ignorePermanentAdditionalParameters;
	/** Filter type → its parameters after type_i and radius_i, in the order added. */
	private final LinkedHashMap<String, String> filters = new LinkedHashMap<String, String>();
	private final ArrayList<Odv> foundMatches = new ArrayList<Odv>();
	private CoordResponseHandler handler;

	public CoordRequest(Odv center, int radius, IHttpListener listener, Context context) {
		super(new java.util.HashMap<String, String>(), listener);
		this.center = center;
		this.radius = radius;
		this.context = context;
	}

	/** Objects of the type (STOP, BUS_POINT, POI_POINT, POI_AREA, GIS_POINT, CALL_A_BIKE…). */
	public void addFilter(String type) {
		// The first call fixes the filter's position in the order; later calls only extend its
		// parameters.
		if (!filters.containsKey(type))
			filters.put(type, "");
	}

	/** Objects of the type with one of the draw classes ("39:40:41"). */
	public void addFilter(String type, String drawClasses) {
		addFilter(type);
		// Calling this twice for one type appends a second inclDrawClasses for the same index
		// rather than replacing the first.
		filters.put(type, filters.get(type) + "&inclDrawClasses_%d=" + drawClasses);
	}

	/** As addFilter(type, drawClasses), leaving out the objects of the excluded layers. */
	public void addFilter(String type, String drawClasses, String excludedLayers) {
		addFilter(type, drawClasses);
		if (excludedLayers != null && excludedLayers.length() > 0)
			filters.put(type, filters.get(type) + "&exclLayer_%d=" + excludedLayers);
	}

	/** Restricts the objects of the filter type to the POI hierarchies ("A:B"). */
	public void addHierarchy(String type, String hierarchies) {
		addFilter(type);
		filters.put(type, filters.get(type) + "&inclPOIH_%d=" + hierarchies);
	}

	/** Asks for the sharing vehicles of the kind ("bike", "car"). */
	public void addVehicleSharing(String vehicleType) {
		String type = "VEHICLE_SHARING_" + vehicleType;
		// The vehicle kind is part of the key, so bike and car become two VEHICLE_SHARING filters,
		// each with its own vehicleType; a repeated kind is ignored.
		if (!filters.containsKey(type))
			filters.put(type, "&vehicleType_%d=" + vehicleType);
	}

	@Override
	public void abort() {
		super.abort();
		// Stopping the handler ends text collection, so a parse already under way finishes without
		// reporting an end.
		if (handler != null)
			handler.abort();
	}

	@Override
	public String generateUrl() {
		// The request's own EfaConfig takes precedence over the active profile's one, and the same
		// config supplies both the base URL and the permanent parameters.
		AppConfig.EfaConfig efa = getEfa() != null ? getEfa()
				: AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey());
		String url = withSlash(efa.CoordRequest_BaseUrl != null ? efa.CoordRequest_BaseUrl : efa.BaseUrl);
		url += "XML_COORD_REQUEST?";
		// requiresEFASession is an inherited flag that puts zeroed session and request ids first.
		if (requiresEFASession)
			url += "sessionID=0&requestID=0&";
		url += "language=" + I18n.usedLanguage;
		url += "&coordOutputFormat=" + AppConfig.getInstance().Map_Name;
		url += "&coord=" + center.getCoordX() + ":" + center.getCoordY() + ":" + center.getMapName();
		url += "&inclFilter=1";
		if (maxObjectNum > 0)
			url += "&max=" + maxObjectNum;
		// Example: the filters STOP and then VEHICLE_SHARING_bike with radius 500 give
		// &type_1=STOP&radius_1=500&type_2=VEHICLE_SHARING&radius_2=500&vehicleType_2=bike.
		int i = 1;
		for (String type : filters.keySet()) {
			String filterType = type.startsWith("VEHICLE_SHARING_") ? "VEHICLE_SHARING" : type;
			url += "&type_" + i + "=" + filterType + "&radius_" + i + "=" + radius;
			url += filters.get(type).replace("%d", "" + i);
			i++;
		}
		// Per-request parameters come before the EfaConfig's permanent ones.
		url = withParameters(url, generateAdditionalParameterString());
		return withParameters(url, ignorePermanentAdditionalParameters ? null : efa.CoordRequest_AdditionalParameters);
	}

	/** The objects of the last reply. */
	public ArrayList<Odv> getFoundMatches() {
		return foundMatches;
	}

	/** Drops the handler of the last reply; the next reply gets a new one. */
	public void resetResponseHandler() {
		handler = null;
	}

	public void setIgnorePermanentAdditionalParameters(boolean ignorePermanentAdditionalParameters) {
		this.ignorePermanentAdditionalParameters = ignorePermanentAdditionalParameters;
	}

	public void setMaxObjectNum(int maxObjectNum) {
		this.maxObjectNum = maxObjectNum;
	}

	/** A handler of the class AppConfig.CoordRequest_ResponseHandler names, else a CoordResponseHandler. */
	protected CoordResponseHandler createResponseHandler() {
		try {
			Class<?> c = Class.forName(AppConfig.getInstance().CoordRequest_ResponseHandler);
			// The configured class needs a public constructor taking an ArrayList, into which it
			// writes the matches. Any failure, including a missing or unset class name or a wrong
			// type, falls back to the default handler.
			return (CoordResponseHandler) c.getConstructor(ArrayList.class).newInstance(foundMatches);
		} catch (Exception e) {
			return new CoordResponseHandler(foundMatches);
		}
	}

	/** Objects read by the handler: passed to the live listener while the request is active. */
	@Override
	public void onContentUpdate(Object source, Object newContent) {
		// Objects read after an abort are not passed on, even if the handler still reports them.
		if (isActive() && getLiveListener() != null)
			getLiveListener().onContentUpdate(source, newContent);
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		// A reply that arrives after an abort or after the end has been reported is dropped.
		if (!isActive())
			return;
		// The list is cleared before parsing so matches never mix two replies; the list object
		// itself stays the same.
		foundMatches.clear();
		// the layer may drop the field (resetResponseHandler) while this reply is read
		CoordResponseHandler handler = this.handler = createResponseHandler();
		handler.setLiveListener(this);
		HttpRequest.parseXmlResponse(request.getInputStream(), handler);
		// An abort during parsing ends the method here, with no return code set and no listener
		// call.
		if (!handler.isActive())
			return;
		setReturnCode(request.getReturnCode());
		if (listener != null)
			listener.onResponseReceived(this);
		// Unlike finish(), this tells the listener before clearing active, so the listener still
		// sees the request as active.
		setActive(false);
	}
}
