/*
 * Converts a net path JSON response into a PersistentTrip holding one Trip with a single cycling
 * leg. The leg holds the parsed route, an origin and a destination taken from the route's first
 * and last points, the turn instructions and the trip-level attributes. The fields are read in
 * order from root's "netPathInfo" object, so that object and its "n", "id" and "pathCoord"
 * children must be present.
 */
package com.ixvatro.MDVCyclePlanner.http.cycle;

import com.ixvatro.MDVCyclePlanner.model.PersistentTrip;
import com.ixvatro.MDVCyclePlanner.model.TripMetaData;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;

import java.util.HashMap;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;

public class CyclePathJSONHelper {

	public static TripMetaData fromJSON(JsonNode root) {
		TripMetaData tripMetaData = new TripMetaData();
		
		return tripMetaData;
	}

	/**
	 * Builds a single-leg cycle trip from the "netPathInfo" object of a net path response.
	 * Returns null if the path has no coordinates.
	 */
	public static PersistentTrip fromNetPathJSON(JsonNode root) {
		PersistentTrip persTrip = new PersistentTrip();
		
		TripMetaData meta = new TripMetaData();
		persTrip.setMetaData(meta);
		
		Trip trip = new Trip();
		persTrip.setTrip(trip);
		
		JsonNode data = root.get("netPathInfo");
		
		String label = data.get("n").getTextValue();
		trip.setLabel(label);
		
		// The id may arrive as a JSON number or as a string, and it is stored as text either way,
		// so 42 becomes "42".
		if (data.get("id").isInt()) {
			persTrip.setId(""+data.get("id").getIntValue());
		}
		else {
			persTrip.setId(data.get("id").getTextValue());
		}
		
		JsonNode pathCoord = data.get("pathCoord");
		
		String coords = pathCoord.get("pt").getTextValue();
		Route route = new Route(AppConfig.getInstance().Map_Name);
		Route.parseRoute(route, coords, 0);
		
		PartialTrip pt = new PartialTrip();
		trip.addPartialTrip(pt);
		
		// The value 107 is used for the mode, the line type and the "Mot_107" label key, and all
		// three must stay in step.
		pt.setMot(107);
		pt.setLineName(I18n.get("Mot_107"));
		pt.setLineMotType(107);
		pt.setRoute(route);
		pt.setCoordString(coords);
		
		// If the route has no points, everything built so far is dropped and null is returned.
		// With a single point, the origin and the destination get the same coordinates.
		if (route.getNumRoutePoints() > 0) {
			Odv origin = new Odv();
			origin.setName(label+" "+I18n.get("Origin"));
			RoutePoint first = route.getPoint(0);
			origin.setCoords(first.x, first.y);
			pt.setOrigin(origin);

			Odv dest = new Odv();
			dest.setName(label+" "+I18n.get("Destination"));
			RoutePoint last = route.getPoint(route.getNumRoutePoints()-1);
			dest.setCoords(last.x, last.y);
			pt.setDestination(dest);

			if (data.has("pathDesc")) {
				JsonNode pathDesc = data.get("pathDesc");
				if (!pathDesc.isNull() && pathDesc.has("ti") && pathDesc.get("ti").isArray()) {
	            	ArrayNode turnInstructionArray = (ArrayNode) pathDesc.get("ti");
	            	for (int i=0;i<turnInstructionArray.size();i++) {
	            		JsonNode jsonTurnInstruction = turnInstructionArray.get(i);
	            		TurnInstruction ti = new TurnInstruction();
	            		
	            		ti.setLocationName(jsonTurnInstruction.get("n").getTextValue());
	            		String action = jsonTurnInstruction.get("di").getTextValue();
	            		
	            		// The direction is compared ignoring case. An instruction with
	            		// UNKNOWN_TURN_DIRECTION is skipped entirely and never added to the leg.
	            		if(!action.equalsIgnoreCase("UNKNOWN_TURN_DIRECTION")){
	            			ti.setAction(action);
	            			String coords_ti = jsonTurnInstruction.get("c").getTextValue();
	            			// "c" holds "x,y", so "12.5,48.1" gives x 12.5 and y 48.1.
	            			ti.setX(Float.parseFloat(coords_ti.split(",")[0]));
	            			ti.setY(Float.parseFloat(coords_ti.split(",")[1]));
	            			
	            			// When "dis" is absent, the instruction's distance is never set.
	            			if(jsonTurnInstruction.has("dis")){
	            				ti.setDistance(jsonTurnInstruction.get("dis").getIntValue());
	            			}
	            			
	            			if (jsonTurnInstruction.has("attrs") && jsonTurnInstruction.get("attrs").isArray()) {
	    	            		ArrayNode attrsJsons = (ArrayNode) jsonTurnInstruction.get("attrs");
	    	            		for (int j=0;j<attrsJsons.size();j++) {
	    	            			JsonNode attrJson = attrsJsons.get(j);
	    	            			
	    	            			String name = attrJson.get("n").getTextValue();
	    	    		        	String value = attrJson.get("v").getTextValue();
	    	    		        	
	    	    		        	ti.addAttribute(name, value);
	    	            		}
	            			}
	            			pt.getTurnInstructions().add(ti);
	            		}	            		
					}
				}
			}
			
			if (data.has("attrs") && data.get("attrs").isArray()) {
	    		ArrayNode attrsJsons = (ArrayNode) data.get("attrs");
	    		for (int i=0;i<attrsJsons.size();i++) {
	    			// The map is created only on the first entry, so an empty "attrs" array leaves
	    			// the generic attributes as they were. A name that repeats keeps its last
	    			// value.
	    			if (trip.getGenericAttributes() == null) {
	    				trip.setGenericAttributes(new HashMap<String, String>());
	    			}
	    			JsonNode attrJson = attrsJsons.get(i);
	    			
	    			String name = attrJson.get("n").getTextValue();
		        	String value = attrJson.get("v").getTextValue();
		        	
		        	trip.getGenericAttributes().put(name, value);
	    		}
			}
		}
		else {
			persTrip = null;
		}
		
		return persTrip;
	}
}
