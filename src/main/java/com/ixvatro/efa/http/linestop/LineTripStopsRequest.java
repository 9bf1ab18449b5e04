/*
 * Fetches the ordered stops of one trip from the EFA trip stop times endpoint as JSON, then
 * enriches them with a second LineStopsRequest for the trip's line. start builds the URL with
 * generateUrl and registers this object as the callback. The first onResponseReceived parses the
 * trip into stopSequence and launches the LineStopsRequest with this object as its listener. The
 * second onResponseReceived copies transport modes, serving lines and tariff zones into the
 * matching stops and only then notifies the outer listener. onAborted resends while the request is
 * active, up to three times.
 */
package com.ixvatro.efa.http.linestop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

public class LineTripStopsRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {

	/**
	 * Counts resends made by onAborted; nothing resets it, so an instance gets at most three
	 * retries in its lifetime.
	 */
	private int retries = 0;
	/**
	 * Supplies the departure stamp, line and trip code for the URL, and the line for the
	 * second-stage request.
	 */
	private PartialTrip partialTrip = null;
	/**
	 * Optional first stop; it is sent as stopID only when its type is a stop.
	 */
	private Odv stop = null;

	/**
	 * Cleared and refilled by parseTripStopsResponse, then enriched in place by
	 * parseLineStopsResponse; getStopSequence hands out this same list.
	 */
	private final ArrayList<Odv> stopSequence = new ArrayList<Odv>();

	private final IHttpListener listener;

    public LineTripStopsRequest(PartialTrip pt, Odv firstStop, IHttpListener listener) {
    	super(null);
        this.partialTrip = pt;
        this.stop = firstStop;
        this.listener = listener;
    }
	
	@Override
	public String generateUrl() {
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		// A base URL configured for this request type takes precedence over the profile's general
		// BaseUrl.
		String baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).LineTripStopsRequest_BaseUrl;
		if (baseUrl == null)
			baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		
		String url = baseUrl;
		// Guarantees exactly one slash before the endpoint name, whichever form the configured URL
		// has.
		if (!url.endsWith("/")) {
			url += "/";
		}
				
		url += "XML_TRIPSTOPTIMES_REQUEST?";
		
		long date = partialTrip.getDepartureStamp();
		// Date and time are sent only for a positive departure stamp; otherwise both parameters
		// are left out.
		if (date > 0) {
			url += "date=" + DateTimeHelper.getDateAsInt(date);
			url += "&";
			url += "time=" + DateTimeHelper.getTimeAsInt(date);
			url += "&";
		}
		
		Line line = partialTrip.getLine();
		if (line != null) {
			// Spaces are the only characters escaped, so a line ID of "U 1" becomes "U%201".
			String lineId = line.getEfaLineID().replace(" ", "%20");
			url += "line=" + lineId;
			url += "&";
		}
		
		if (stop != null && stop.getType().equals(Odv.TYPE_ODV_STOP)) {
			url += "stopID=" + stop.getID();
			url += "&";
		}
		
		// Every fixed parameter ends with '&', so the configured extra parameters can be appended
		// directly; without them the URL ends in '&'.
		url += "tStOTType=all&";
		url += "useRealtime=1&";
		url += "tripCode=" + partialTrip.getTripCode();
		url += "&";
		url += "coordListOutputFormat=STRING";
		url += "&";
		url += "outputFormat=JSON";
		url += "&";
		// Appended raw, so any separators inside this string must already be in the configured
		// value.
		final String permanentParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).LineTripStopsRequest_AdditionalParameters;
		if (permanentParameters != null)
			url += permanentParameters;
		return url;
	}
	
	public ArrayList<Odv> getStopSequence() {
		return stopSequence;
	}
	
	private void notifyListener() {
		if (listener != null) {
			listener.onResponseReceived(this);
		}
	}

	@Override
	public void onAborted(HttpRequest request) 
	{
        // Gives up and reports the abort when the request is no longer active or three retries
        // have been used; otherwise it rebuilds the URL and resends with this object as the
        // callback.
        if (!isActive() || retries>=3) 
        {
            setReturnCode(request.getReturnCode());
            if (listener != null) {
                listener.onAborted(this);
            }             
	    } 
	    else 
	    {
	    	retries++;
	    	String url = generateUrl();
	    	setActive(true);
	    	HttpRequest.request(url, false, this);
	    }
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		
	}
	
	@Override
	public void onContentUpdate(Object source, Object newContent) {
		if (listener!=null)
			listener.onContentUpdate(this);
	}
	
	@Override
	public void onResponseReceived(HttpRequest request) 
	{
		// Both stages report here, and the type of the reporting request tells them apart: a
		// LineStopsRequest means the enrichment stage has finished.
		if (request instanceof LineStopsRequest) {
			parseLineStopsResponse((LineStopsRequest)request);
			notifyListener();
		} else {
			// new String(byte[]) decodes with the platform default charset.
			String response = new String(HttpRequest.readStreamToArray(request.getInputStream()));
			parseTripStopsResponse(response);
			//request stops to get available lines
	        LineStopsRequest lsr = new LineStopsRequest(partialTrip.getLine(), true, this);
	        lsr.start();
		}
	}

    private void parseLineStopsResponse(LineStopsRequest request)
    {
        // Only the first line in the response is used for the enrichment.
        Line line = request.getLines().get(0);

        ArrayList<Odv> allLineStops = line.getLineStopSequence().getStops();
        
        //add serving lines, means of transport and tariff zones
        for (Odv stop: stopSequence) 
        {
            for (Odv s: allLineStops) {
                if (stop.getID().equals(s.getID())) 
                {
                	stop.getAvailableMots().addAll(s.getAvailableMots());
                	stop.getServingLines().addAll(s.getServingLines());
                	stop.getTariffZones().addAll(s.getTariffZones());
                    break;
                }
            }    
        }
    }
	
	private void parseTripStopsResponse(String response) 
	{
		// Clearing keeps a repeated response from appending a second copy of the stops.
		stopSequence.clear();
		
		JsonElement jElement = new JsonParser().parse(response);
		JsonObject jObject = jElement.getAsJsonObject();
		
		//parse stops
		JsonArray stopSeq = jObject.getAsJsonArray("stopSeq");
		for (JsonElement stopElem : stopSeq) {
			JsonObject stopObj = stopElem.getAsJsonObject();
			
			Odv stop = new Odv();
			
			if (stopObj.get("name") != null)
				stop.setName(stopObj.get("name").getAsString());
			// When both are present, "nameWO" overrides "name" because it is applied second.
			if (stopObj.get("nameWO") != null)
				stop.setName(stopObj.get("nameWO").getAsString());
			if (stopObj.get("place") != null)
				stop.setPlaceName(stopObj.get("place").getAsString());
			if (stopObj.get("omc") != null)
				stop.setOmc(stopObj.get("omc").getAsInt());
			if (stopObj.get("placeID") != null)
				stop.setPlaceID(stopObj.get("placeID").getAsInt());
			if (stopObj.get("platformName") != null)
				stop.setPlatformString(stopObj.get("platformName").getAsString());
			if (stopObj.get("desc") != null)
				stop.setDescription(stopObj.get("desc").getAsString());
			
			// The "ref" object supplies the ID, coordinates and times, so every stop entry is
			// parsed as if it carries one.
			JsonElement refElem = stopObj.get("ref");
			JsonObject refObj = refElem.getAsJsonObject();
			
			if (refObj.get("id") != null)
				stop.setID(refObj.get("id").getAsString());
			if (refObj.get("platform") != null)
				stop.setPlatformString(refObj.get("platform").getAsString());
			if (refObj.get("coords") != null) {
				// Coordinates arrive as one "x,y" string; any other number of parts leaves the
				// coordinates unset.
				String[] coords = refObj.get("coords").getAsString().split(",");
				if (coords.length == 2) {
					stop.setCoords(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
				}
			}
			if (refObj.get("arrDateTime") != null) {
				String s = refObj.get("arrDateTime").getAsString();
				// Arrival times use the pattern "yyyyMMdd HH:mm".
				long dt = DateTimeHelper.parseDate(s, "yyyyMMdd HH:mm");
				stop.setPlannedTime(dt);
			}
			// The delay is in minutes and becomes milliseconds below; for example, a delay of 3
			// sets the real time to planned time + 180000. A delay of 0 still sets a real time
			// equal to the planned time.
			int delay = 0;
			if (refObj.get("arrDelay") != null) {
				String s = refObj.get("arrDelay").getAsString();
				delay = Integer.parseInt(s);
			}
			if (refObj.get("arrDelay") != null) {
				stop.setRealTime(stop.getPlannedTime() + (delay*60*1000));
			}
			
			stopSequence.add(stop);
			
		}
	}
	
	@Override
	public void start() {
		// No active flag is set here, unlike the retry path in onAborted.
		String url = generateUrl();
		HttpRequest.request(url, false, this);
	}

}
