/*
 * Fetches the outdooractive region list as JSON from the profile's configured base URL and turns
 * each entry in "items" into a Region. start sends the request with this object as the callback.
 * onResponseReceived fills regions and notifies the listener. A JSON error turns into an abort.
 */
package com.ixvatro.efa.http.outdooractive;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.outdooractive.Region;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutdoorActiveRegionsRequest extends HttpPostRequest implements IHttpListener {
	private final static String LOG_TAG = "OutdoorActiveRegionsRequest";

	
	/**
	 * Never cleared, so reusing the instance appends new regions after the old ones.
	 */
	private ArrayList<Region> regions = new ArrayList<Region>();
	private final IHttpListener listener;
	

	public OutdoorActiveRegionsRequest(IHttpListener listener) {
		super();
		this.listener = listener;
	}
	
	@Override
	public String generateUrl() {
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey();		
		// The path is appended directly, so a base URL ending in '/' would produce a double slash.
		String url = AppConfig.getInstance().EfaConfigs.get(efaKey).OutdoorActive_BaseUrl;
		url += "/@@rrp.comm.outdooractive-regions.json";
		return url;
	}
	
	public ArrayList<Region> getRegions() {
		return regions;
	}
	
	@Override
	public void onAborted(HttpRequest request) 
	{
		Log.w(LOG_TAG, "onAborted: " + request.getReturnCode());
		// Forwards the aborting request itself: the inner request on a network abort, or this
		// object on a parse failure.
		if (listener!=null)
			listener.onAborted(request);
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		String response = new String(HttpRequest.readStreamToArray(request.getInputStream()));
		try {
			JSONObject root = new JSONObject(response);
			// A missing "items" key gives an empty list and still notifies the listener of a
			// response.
			if (root.has("items")) {
				JSONArray items = root.getJSONArray("items");
				for(int i = 0; i < items.length(); i++) {
					JSONObject o = items.getJSONObject(i);
					Region r = new Region();
					
					if (o.has("_id"))
						r.set_Id(o.getString("_id"));
					if (o.has("id"))
						r.setId(o.getString("id"));
					// Regions carry "title" where categories carry "name".
					if (o.has("title"))
						r.setTitle(o.getString("title"));
					
					regions.add(r);
				}
			}
		} catch (JSONException e) {
			// The abort path returns early, so no success notification follows a parse error.
			onAborted(this);
			e.printStackTrace();
			return;
		}
		
		if (listener!=null)
			listener.onResponseReceived(this);
	}

	@Override
	public void start() {
		String url = generateUrl();
		setActive(true);
		HttpRequest.request(url, false, this);
	}
	
}
