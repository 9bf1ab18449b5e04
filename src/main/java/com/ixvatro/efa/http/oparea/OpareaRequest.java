/*
 * Loads operating areas from the EFA opArea endpoint as JSON, in the current UI language, and
 * turns each entry into an OpArea. start marks the request active and sends it with this object as
 * the callback. onResponseReceived rebuilds opAreas and notifies the listener. A JSON error is
 * routed through this object's own onAborted, so the listener sees either an abort or a response
 * for one reply.
 */
package com.ixvatro.efa.http.oparea;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.OpArea;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpareaRequest extends HttpGetRequest implements IHttpListener {
	
	/**
	 * Cleared at the start of each parse, so it holds only the latest response's areas.
	 */
	private ArrayList<OpArea> opAreas = new ArrayList<OpArea>();
	private IHttpListener listener;
	
	public OpareaRequest(IHttpListener listener) {
		super();
		this.listener = listener;
	}
	
	/**
	 * generates the request url
	 * 
	 */
	@Override
	public String generateUrl() {
		// The active profile's key selects which EFA configuration provides the base URL.
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey();		
		final String baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		

        String url = baseUrl;
        if (!url.endsWith("/")) {
            url +="/";
        }
		
		url += "XML_OPAREA_REQUEST?";
		url += "language=";
		url += I18n.usedLanguage;
		url += "&outputFormat=json";
		url += "&opareaSM=ALL";
		// Extra parameters come from the superclass helper and are joined with '&'.
		url += "&" + generateAdditionalParameterString();
		return url;
	}
	
	public ArrayList<OpArea> getOpAreas() {
		return opAreas;
	}
	
	@Override
	public void onAborted(HttpRequest request) {
		// Reports this wrapper rather than the inner request, so listeners always receive an
		// OpareaRequest.
		listener.onAborted(this);
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		listener.onContentUpdate(this);
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		String response = new String(HttpRequest.readStreamToArray(request.getInputStream()));
		
		try {
			opAreas.clear();

			JSONObject root = new JSONObject(response);
			// Without an "opAreas" key the list stays empty and the listener is still notified of
			// a response.
			if (root.has("opAreas")) 
			{
				// Both response shapes are normalised into one array so that a single loop handles
				// them.
				JSONArray items = new JSONArray();
				
				//opAreas may be an array or a single object
				if (root.get("opAreas") instanceof JSONArray)
				{
					items = root.getJSONArray("opAreas");
				} 
				else if (root.get("opAreas") instanceof JSONObject)
				{
					//single object wraps one opArea
					JSONObject opAreas = root.getJSONObject("opAreas");
					// In the object form the area sits under "opArea"; if that is missing or null,
					// items stays empty.
					if (opAreas.has("opArea") && !opAreas.isNull("opArea")) {
						items.put(opAreas.getJSONObject("opArea"));
					}
				}
				
				for(int i = 0; i < items.length(); i++) {
					JSONObject item = (JSONObject) items.get(i);
					OpArea opArea = new OpArea();
					
					// Each field is copied only when it is present, not null and not an empty
					// string; otherwise the OpArea keeps its default for that field.
					if ((item.has("oAId")) && (!item.isNull("oAId")) && (!"".equals(item.optString("oAId")))) {
						opArea.setId(item.getString("oAId"));
					}
					if ((item.has("pId")) && (!item.isNull("pId")) && (!"".equals(item.optString("pId")))) {
						opArea.setProviderId(item.getString("pId"));
					}
	                if ((item.has("pN")) && (!item.isNull("pN")) && (!"".equals(item.optString("pN")))) {
	                	opArea.setProviderName(item.getString("pN"));
	                }
	                if ((item.has("type")) && (!item.isNull("type")) && (!"".equals(item.optString("type")))) {
	                	opArea.setType(item.getString("type"));
	                }
	                if ((item.has("mot")) && (!item.isNull("mot")) && (!"".equals(item.optString("mot")))) {
	                	opArea.setMot(item.getString("mot"));
	                }
	                if ((item.has("URL")) && (!item.isNull("URL")) && (!"".equals(item.optString("URL")))) {
	                	opArea.setProviderUrl(item.getString("URL"));
	                }
	                // The "android" value is stored as the provider's app reference.
	                if ((item.has("android")) && (!item.isNull("android")) && (!"".equals(item.optString("android")))) {
	                	opArea.setProviderApp(item.getString("android"));
	                }
	                
					opAreas.add(opArea);
				}
			}
			
		} catch (JSONException e) {
			// A parse failure is reported as an abort, and the early return keeps the listener
			// from also getting onResponseReceived.
			onAborted(this);
			e.printStackTrace();
			return;
		}
				
		//notify listener
		if (listener != null) {
			listener.onResponseReceived(this);
		}
	}
	
	/**
	 * starts the request
	 * 
	 */
	@Override
	public void start() {
		String url = generateUrl();
		setActive(true);
		HttpRequest.request(url, this);
	}

}
