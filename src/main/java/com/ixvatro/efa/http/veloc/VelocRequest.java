/*
 * Builds a GET URL for vehicle positions from the active profile's EFA config and sends it through
 * HttpRequest.request with itself as listener. It then parses the JSON array reply into Veloc
 * objects and notifies the listener passed to the constructor. The constructors pick the query
 * mode: the line and partial-trip variants set line, which makes generateUrl query that one line,
 * while the others filter by delay, mode codes and an optional bounding box. An aborted request is
 * re-sent up to three times while it is still active before the abort is passed on.
 */
package com.ixvatro.efa.http.veloc;

import android.graphics.Point;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Veloc;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class VelocRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {
	/**
	 * Each response appends to this list, and nothing in this class clears it.
	 */
	private ArrayList<Veloc> vehicles=new ArrayList<Veloc>();
	/**
	 * Counts re-sends made in onAborted; at most three are made, giving four attempts in all.
	 */
	private int retries = 0;
	private int delaySeconds = 0;
	private HashSet<Integer> filteringMotCodes;
	private final IHttpListener listener;
	private Line line;
	private PartialTrip pt;
	
	private Point minPoint;
	private Point maxPoint;
	
	public VelocRequest(int delaySeconds, HashSet<Integer> filteringMotCodes, IHttpListener listener) {		
		// The URL is built later by generateUrl, not passed here.
		super(null);		
		this.delaySeconds = delaySeconds;
		this.filteringMotCodes = filteringMotCodes;		
		this.listener = listener;
	}
	
	public VelocRequest(int delaySeconds, HashSet<Integer> filteringMotCodes, Point minPoint, Point maxPoint, IHttpListener listener) {		
		super(null);		
		this.delaySeconds = delaySeconds;
		this.filteringMotCodes = filteringMotCodes;		
		this.listener = listener;
		this.minPoint=minPoint;
		this.maxPoint=maxPoint;
	}
	
	public VelocRequest(Line line, IHttpListener listener) {
		super(null);		
		this.line=line;		
		this.listener = listener;
	}
	
	public VelocRequest(PartialTrip pt, IHttpListener listener) {
		super(null);		
		this.pt=pt;
		this.line=pt.getLine();
		this.listener = listener;
	}
	
	/**
	 * Uses VelocRequest_BaseUrl, or BaseUrl when that is null; a base ending in "?" is used as is,
	 * otherwise "VELOC?" is appended after a "/", so "x" becomes "x/VELOC?".
	 */
	public String generateUrl() {
		String efaKey=ProfileManager.getInstance().getActiveEfaKey();
		String url=AppConfig.getInstance().EfaConfigs.get(efaKey).VelocRequest_BaseUrl;
		if(url==null)
			url=AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		
		boolean addVeloc = true;
		if (url.endsWith("?"))
			addVeloc = false;

		if (addVeloc) {
			if (!url.endsWith("/"))
				url += "/";
			url += "VELOC?";			
		}
		
		if (line != null) {					
			String directionCode = line.getDirection();		
			String net = line.getNet();
			String lineId = line.getId();
			String branch = line.getBranch();
			String project = line.getProject();
			// With project "p", net "n", branch "b", id "7" and direction "R" this gives
			// "LineID=p-n-b7-R-"; the space replacement then covers the whole URL built so far.
			url += "LineID=" + project + "-" + net + "-" + branch + lineId + "-" + directionCode + "-";	      
			url = url.replace(" ", "%20");			
			url += "&";
		}
		else {
			// A delay of zero leaves the parameter out.
			if (this.delaySeconds != 0) {
				url += "MinDelaySeconds=" + this.delaySeconds;
				url += "&";
			}
			if (this.filteringMotCodes != null && this.filteringMotCodes.size() > 0) {
				String filteringCodes = "";
				for(Integer i : this.filteringMotCodes) {
					filteringCodes += i;
					filteringCodes += ",";
				}
				// Removes the trailing comma, so codes 1 and 4 give "1,4" in the set's iteration
				// order.
				filteringCodes = filteringCodes.substring(0, filteringCodes.length()-1);
				url += "ModCode=" + filteringCodes;
				url += "&";
			}
			// The bounding box is only sent when both corners are set.
			if(this.minPoint!=null && this.maxPoint!=null) {
				url += "MinX=" + this.minPoint.x;
				url += "&";
				url += "MinY=" + this.minPoint.y;
				url += "&";
				url += "MaxX=" + this.maxPoint.x;
				url += "&";
				url += "MaxY=" + this.maxPoint.y;
				url += "&";
			}			
		}	
		
		// Extra configured parameters are appended raw after the trailing "&".
		String permanentParameters=AppConfig.getInstance().EfaConfigs.get(efaKey).VelocRequest_AdditionalParameters;
		if(permanentParameters!=null) {
			url+=permanentParameters;
		}
		return url;
	}		
	
	public Line getLine() {
		return line;
	}
	
	public PartialTrip getPartialTrip() {
		return pt;
	}
	
	public ArrayList<Veloc> getVehicles() {
		// Returns the internal list itself rather than a copy, and the lock is released on return.
		synchronized(this.vehicles) {
			return vehicles;
		}		
	}
	
	public ArrayList<Veloc> getVehiclesWithRealtime() {
		synchronized(this.vehicles) {
			ArrayList<Veloc> vehiclesWithRealtime = new ArrayList<Veloc>();
			for(Veloc vel : this.vehicles) {
				if(vel.isRealtimeAvailable()) {
					vehiclesWithRealtime.add(vel);
				}
			}
			return vehiclesWithRealtime;
		}
	}

	@Override
	public void onAborted(HttpRequest request) {		
		// While active and under three retries, the URL is regenerated and re-sent with this
		// request as listener; otherwise the failed request's return code is copied and the abort
		// is forwarded with this request as source.
		if(isActive() && retries < 3) {
			retries++;
			String url = generateUrl();
			setActive(true);
			HttpRequest.request(url, false, this);
		} else {
			setReturnCode(request.getReturnCode());
			if(this.listener!=null)
				this.listener.onAborted(this);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {}

	@Override
	public void onContentUpdate(Object source, Object newContent) {
		if(this.listener!=null)
			this.listener.onContentUpdate(this);
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		String response = new String(HttpRequest.readStreamToArray(request.getInputStream()));
		JsonElement jElement = new JsonParser().parse(response);
		JsonArray jArray = jElement.getAsJsonArray();
		Iterator<JsonElement> iterator = jArray.iterator();
		while(iterator.hasNext()) {
			Veloc veloc = new Veloc();
			JsonObject jVehicle = iterator.next().getAsJsonObject();
			if (jVehicle.has("CurrentStop")) {
				// Only the part before the first '#' is kept as the stop ID.
				String[] currentStopInfo=jVehicle.get("CurrentStop").getAsString().split("#");
				Odv currentStopOdv = new Odv();
				currentStopOdv.setID(currentStopInfo[0]);
				veloc.setCurrentStop(currentStopOdv);				
			}
			if (jVehicle.has("NextStop")) {
				String[] nextStopInfo=jVehicle.get("NextStop").getAsString().split("#");
				Odv nextStopOdv = new Odv();
				nextStopOdv.setID(nextStopInfo[0]);
				veloc.setNextStop(nextStopOdv);				
			}		
			Odv currentLocation = new Odv();
			// Coordinates may use a decimal comma, so "8,5" is turned into "8.5" before parsing; X
			// and Y are read without a presence check.
			currentLocation.setCoordY(Double.parseDouble(jVehicle.get("Y").getAsString().replace(",", ".")));
			currentLocation.setCoordX(Double.parseDouble(jVehicle.get("X").getAsString().replace(",", ".")));
			veloc.setCurrentLocation(currentLocation);
			
			// A previous location is set only when both keys exist and neither is JSON null.
			if(jVehicle.has("YPrevious") && jVehicle.has("XPrevious") && !jVehicle.get("XPrevious").isJsonNull() && !jVehicle.get("YPrevious").isJsonNull()) {
				Odv previousLocation = new Odv();
				previousLocation.setCoordY(Double.parseDouble(jVehicle.get("YPrevious").getAsString().replace(",", ".")));
				previousLocation.setCoordX(Double.parseDouble(jVehicle.get("XPrevious").getAsString().replace(",", ".")));
				veloc.setPreviousLocation(previousLocation);
			}
			
			if(jVehicle.get("IsAtStop")!=null) {
				veloc.setAtStop(jVehicle.get("IsAtStop").getAsBoolean());
			}
			if (jVehicle.get("RealtimeAvailable")!=null) {
				// Only the value 1 means realtime is available; any other integer means false.
				veloc.setRealtimeAvailable(jVehicle.get("RealtimeAvailable").getAsInt() == 1 ? true : false);
			}
			if (jVehicle.has("ProductIdentifier")) {
				veloc.setProductIdentifier(jVehicle.get("ProductIdentifier").getAsString());
			}
			veloc.setId(jVehicle.get("ID").getAsString());
			veloc.setTripCode(jVehicle.get("JourneyIdentifier").getAsString());
			if(jVehicle.get("DirectionText")!=null) {
				veloc.setDirectionText(jVehicle.get("DirectionText").getAsString());
			}
			if(!jVehicle.get("LineText").isJsonNull()) {
				veloc.setLineText(jVehicle.get("LineText").getAsString());
			}
			// The mode comes from MOTCode, then ModCode, and defaults to 0.
			if (jVehicle.has("MOTCode")) {
				veloc.setMot(jVehicle.get("MOTCode").getAsInt());
			} else if (jVehicle.has("ModCode")) {
				veloc.setMot(jVehicle.get("ModCode").getAsInt());
			} else {
				veloc.setMot(0);
			}
			if(jVehicle.has("Delay")) {
				veloc.setDelay(jVehicle.get("Delay").getAsInt());
			}
			this.vehicles.add(veloc);			
		}
		// The listener is called once, after every vehicle of this response has been added.
		if(this.listener!=null)
			this.listener.onResponseReceived(this);
	}
	
	public void start() {
		String url = this.generateUrl();
		HttpRequest.request(url, false, this);
	}
}
