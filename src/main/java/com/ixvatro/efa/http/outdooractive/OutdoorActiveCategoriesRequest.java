/*
 * Fetches the outdooractive category list as JSON from the profile's configured base URL and turns
 * each entry in "items" into a Category. start sends the request with this object as the callback.
 * onResponseReceived parses the reply and notifies the listener. A JSON error turns into an abort.
 */
package com.ixvatro.efa.http.outdooractive;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.outdooractive.Category;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutdoorActiveCategoriesRequest extends HttpPostRequest implements IHttpListener {
	private final static String LOG_TAG = "OutdoorActiveCategoriesRequest";

	
	/**
	 * Never cleared, so a second response on the same instance appends to the categories already
	 * held.
	 */
	private ArrayList<Category> categories = new ArrayList<Category>();
	private final IHttpListener listener;
	

	public OutdoorActiveCategoriesRequest(IHttpListener listener) {
		super();
		this.listener = listener;
	}
	
	@Override
	public String generateUrl() {
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey();		
		// The path is appended without the slash check used by the EFA requests, so the configured
		// base URL should not end in '/'.
		String url = AppConfig.getInstance().EfaConfigs.get(efaKey).OutdoorActive_BaseUrl;
		url += "/@@rrp.comm.outdooractive-categories.json";
		return url;
	}
	
	public ArrayList<Category> getCategories() {
		return categories;
	}
	
	@Override
	public void onAborted(HttpRequest request) 
	{
		Log.w(LOG_TAG, "onAborted: " + request.getReturnCode());
		// Forwards whichever request aborted: the inner request on a network abort, or this object
		// on a parse error.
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
			// A reply without "items" yields an empty list and still counts as a response.
			if (root.has("items")) {
				JSONArray items = root.getJSONArray("items");
				for(int i = 0; i < items.length(); i++) {
					JSONObject o = items.getJSONObject(i);
					Category c = new Category();
					
					// Each field is optional; missing ones leave the Category's default value.
					if (o.has("_id"))
						c.set_Id(o.getString("_id"));
					if (o.has("id"))
						c.setId(o.getString("id"));
					if (o.has("name"))
						c.setName(o.getString("name"));
						
					categories.add(c);
				}
			}
		} catch (JSONException e) {
			// The early return means the listener gets the abort and not a response notification.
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
