/*
 * Loads the details of one Tour and writes them into that tour object: the track geometry, short
 * and additional texts, category name, elevation profile ID and images. start aborts at once
 * without a tour; otherwise it sends the request with this object as the callback. A successful
 * parse notifies the listener, then fires a tracking GET if a URL pattern is configured. Any parse
 * error becomes an abort instead. Both endings clear the active flag.
 */
package com.ixvatro.efa.http.outdooractive;

import com.ixvatro.common.gpx.basic.GPXTrackSegment;
import com.ixvatro.common.gpx.basic.GPXWaypoint;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.outdooractive.Tour;
import com.ixvatro.efa.basic.outdooractive.TourImage;
import com.ixvatro.efa.profile.ProfileManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutdoorActiveTourDetailsRequest extends HttpPostRequest implements IHttpListener {
	private final static String LOG_TAG = "OutdoorActiveToursRequest";

	private final IHttpListener listener;
	/**
	 * Filled in place by the response, so getTour returns the same object the caller passed in.
	 */
	private Tour tour;
	

	public OutdoorActiveTourDetailsRequest(IHttpListener listener, Tour tour) {
		super();
		this.listener = listener;
		this.tour = tour;
	}
	
	@Override
	public String generateUrl() {
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey();		
		String url = AppConfig.getInstance().EfaConfigs.get(efaKey).OutdoorActive_BaseUrl;
		// The tour's ID forms the last path segment.
		url += "/@@rrp.comm.outdooractive-tour/" + tour.getId();
		
		return url;
	}
	
	public Tour getTour() {
		return tour;
	}
	
	@Override
	public void onAborted(HttpRequest request) 
	{
		Log.w(LOG_TAG, "onAborted: " + request.getReturnCode());
		if (listener!=null)
			listener.onAborted(request);
		// The active flag is cleared only after the listener has been told.
		setActive(false);
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		String response = new String(HttpRequest.readStreamToArray(request.getInputStream()));
		try {
			JSONObject root = new JSONObject(response);
			if (root.has("items") && !root.isNull("items")) {
				JSONArray items = root.getJSONArray("items");
				// Only the first item is read; isNull also reports true for an empty array, so an
				// empty reply changes nothing on the tour.
				if (!items.isNull(0)) {
					JSONObject o = items.getJSONObject(0);
					
					if (o.has("geometry") && !o.isNull("geometry") && !o.getString("geometry").equals("")) {
						GPXTrackSegment gpxTrackSegment = new GPXTrackSegment();
						String geometry = o.getString("geometry");
						//longitude, latitude, altitude triples separated by comma or space
						String[] coords = geometry.split(",|\\ ");
						for (int i = 0; i < coords.length; i+=3) {
							GPXWaypoint point = new GPXWaypoint();
							point.setLongitude(Double.parseDouble(coords[i]));
							point.setLatitude(Double.parseDouble(coords[i+1]));
							point.setAltitude(Double.parseDouble(coords[i+2]));
							gpxTrackSegment.addTrackPoint(point);
						}
						// The segment is added to the existing track, so parsing twice leaves two
						// segments.
						tour.getGpxTrack().addTrackSegment(gpxTrackSegment);
					}
					
					if (o.has("text") && !o.isNull("text")) {
						JSONObject text = o.getJSONObject("text");
						if (text.has("shortText") && !text.isNull("shortText")) {
							tour.setShortText(text.getString("shortText"));
						}
						if (text.has("additionalInformation") && !text.isNull("additionalInformation")) {
							tour.setAdditionalText(text.getString("additionalInformation"));
						}
					}
					
					if (o.has("category") && !o.isNull("category")) {
						JSONObject cat = o.getJSONObject("category");
						if (cat.has("name") && !cat.isNull("name")) {
							tour.setCategoryName(cat.optString("name",""));
						}
					}

					if (o.has("elevationProfile") && !o.isNull("elevationProfile")) {
						String elevatonProfile = o.optString("elevationProfile");
						tour.setElevationProfileImageId(elevatonProfile);
					}
					
					if (o.has("images") && !o.isNull("images")) {
						
						// Images are replaced rather than appended, unlike the track segments.
						tour.getImages().clear();
						JSONArray images = o.getJSONArray("images");
						for (int i=0; i<images.length(); i++) {
							JSONObject image = images.getJSONObject(i);
							TourImage tImage = new TourImage();
							if (image.has("id") && !image.isNull("id")) {
								tImage.setImageId(image.getString("id"));
							}
							if (image.has("author") && !image.isNull("author")) {
								tImage.setAuthor(image.getString("author"));
							}
							if (image.has("title") && !image.isNull("title")) {
								tImage.setTitle(image.getString("title"));
							}
							if (image.has("license") && !image.isNull("license")) {
								JSONObject license = image.getJSONObject("license");
								if (license.has("short") && !license.isNull("short")) {
									tImage.setLicense(license.getString("short"));
								}
							}
							if (image.has("source") && !image.isNull("source")) {
								JSONObject source = image.getJSONObject("source");
								if (source.has("name") && !source.isNull("name")) {
									tImage.setSourceName(source.getString("name"));
								}
							}
							
							tour.getImages().add(tImage);
							
						}
					}
					
				}
			}
		} catch (JSONException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
			onAborted(this);
			e.printStackTrace();
			return;
		}
		
		if (listener!=null)
			listener.onResponseReceived(this);
		
		//send tracking request
		if (AppConfig.getInstance().OutdoorActive_Tracking_Url_Pattern != null) {
			String url = AppConfig.getInstance().OutdoorActive_Tracking_Url_Pattern;
			if (url.contains("<CONTEXT>")) {
				url = url.replace("<CONTEXT>", "detail");
			}
			if (url.contains("<IDS>")) {
				url = url.replace("<IDS>", tour.getId());
			}
			if (url.contains("<KEY>")) {
				url = url.replace("<KEY>", AppConfig.getInstance().OutdoorActive_API_KEY);
			}
			// The tracking request is started with no listener attached here, so its result is
			// never examined.
			HttpGetRequest httpRequest = new HttpGetRequest();
	        httpRequest.setBaseUrl(url);
	        httpRequest.start();
		} 
		setActive(false);
	}

	@Override
	public void start() {
		// Without a tour there is no ID for the URL, so the request aborts without sending.
		if (tour == null) 
		{
			abort();
			return;
		}
		
		String url = generateUrl();
		setActive(true);
		HttpRequest.request(url, false, this);
	}
	
}
