/*
 * Builds a paged tour search URL from the active profile's configured OutdoorActive base URL,
 * sends it with itself as listener, and turns the JSON reply into Tour objects. applyFilter stores
 * distance, ascent, category and region filters that generateUrl reads, so it must run before
 * start for them to take effect. onResponseReceived replaces the tours list, notifies the wrapped
 * listener, then fires a separate tracking GET built from a configured pattern. The active flag is
 * set on start and cleared once a reply or abort has been handled.
 */
package com.ixvatro.efa.http.outdooractive;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.outdooractive.Category;
import com.ixvatro.efa.basic.outdooractive.Region;
import com.ixvatro.efa.basic.outdooractive.Tour;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutdoorActiveToursRequest extends HttpPostRequest implements
		IHttpListener {

	private static final String LOG_TAG = "OutdoorActiveToursRequest";

	/**
	 * -1 means no filter; both int filters keep this value until applyFilter replaces them.
	 */
	private int maxDistanceFilter = -1;
	private int maxRiseFilter = -1;
	private ArrayList<Category> categoriesFilter = new ArrayList<Category>();
	private ArrayList<Region> regionsFilter = new ArrayList<Region>();
	private int pageSize;

	private final IHttpListener listener;

	/**
	 * Reused across pages: each reply clears it before parsing, so it holds only the most recent
	 * page.
	 */
	private ArrayList<Tour> tours = new ArrayList<Tour>();

	public OutdoorActiveToursRequest(IHttpListener listener, int pageSize) {
		this.pageSize = pageSize;
		this.listener = listener;
	}

	/**
	 * Filters are appended as key=value& pairs, and the trailing & is trimmed before the paging
	 * pairs are added. Example: maxDistanceFilter 5, no rise filter, categories with ids 3 and 7,
	 * page size 20 and index 2 give ...?maxLength=5000&category=3,7&pageItems=20&pageIndex=2.
	 */
	public String generateUrl(int currentPageIndex) {
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String url = AppConfig.getInstance().EfaConfigs.get(efaKey).OutdoorActive_BaseUrl
				+ "/rrp.comm.outdooractive-tours.json?";
		if (maxDistanceFilter != -1) {
			// The value is multiplied by 1000 before sending, so a filter of 5 is sent as
			// maxLength=5000.
			url = url + "maxLength=" + maxDistanceFilter * 1000 + "&";
		}
		if (maxRiseFilter != -1) {
			url = url + "maxAscent=" + maxRiseFilter + "&";
		}
		if (categoriesFilter != null && categoriesFilter.size() != 0) {
			url = url + "category=";
			for (Category c : categoriesFilter) {
				// A comma goes before every id except the first, which gives a comma-separated
				// list.
				if (categoriesFilter.indexOf(c) != 0) {
					url = url + ",";
				}
				url = url + c.getId();
			}
			url = url + "&";
		}
		if (regionsFilter != null && regionsFilter.size() != 0) {
			url = url + "region=";
			for (Region r : regionsFilter) {
				if (regionsFilter.indexOf(r) != 0) {
					url = url + ",";
				}
				url = url + r.getId();
			}
		}
		// Removes the separator left by the last filter, so the paging pairs below do not produce
		// a doubled &&.
		if (url.charAt(url.length() - 1) == '&') {
			url = url.substring(0, url.length() - 1);
		}
		url = url + "&pageItems=" + pageSize;
		url = url + "&pageIndex=" + currentPageIndex;
		return url;
	}

	public ArrayList<Tour> getTours() {
		return tours;
	}

	@Override
	public void onAborted(HttpRequest source) {
		// Forwards to the wrapped listener, then marks this request inactive. It is also called
		// internally when the JSON reply cannot be parsed.
		Log.w(LOG_TAG, "onAborted: " + source.getReturnCode());
		if (listener != null)
			this.listener.onAborted(source);
		this.setActive(false);
	}

	@Override
	public void onContentUpdate(HttpRequest source) {
	}

	@Override
	public void onResponseReceived(HttpRequest source) {
		String response = new String(HttpRequest.readStreamToArray(source
				.getInputStream()));

		// Cleared before parsing, so the previous page never survives. A reply without items
		// yields an empty list but still counts as a success.
		tours.clear();
		try {
			JSONObject jsonResponse = new JSONObject(response);

			if (jsonResponse.has("items")) {
				JSONArray items = jsonResponse.getJSONArray("items");

				for (int i = 0; i < items.length(); i++) {
					JSONObject item = (JSONObject) items.get(i);

					Tour tour = new Tour();

					// Each field is copied only when it is present and non-null, so absent values
					// keep the Tour defaults. The opt fallbacks of -1 and the empty string cover
					// values of the wrong type.
					if (item.has("id") && !item.isNull("id")) {
						tour.setId(item.optString("id", ""));
					}
					if (item.has("_id") && !item.isNull("_id")) {
						tour.set_id(item.optString("_id", ""));
					}
					if (item.has("title") && !item.isNull("title")) {
						tour.setTitle(item.optString("title", ""));
					}
					if (item.has("duration") && !item.isNull("duration")) {
						tour.setDuration(item.optInt("duration", -1));
					}
					if (item.has("length") && !item.isNull("length")) {
						tour.setLength(item.optInt("length", -1));
					}
					if (item.has("primaryImage")
							&& !item.isNull("primaryImage")) {
						// Only the first entry of primaryImage is read; an empty array leaves the
						// image id unset.
						JSONArray pImages = item.getJSONArray("primaryImage");
						if (pImages.length() != 0) {
							JSONObject pImage = pImages.getJSONObject(0);
							if (pImage.has("id") && !pImage.isNull("id")) {
								tour.setPrimaryImageId(pImage.optString("id",
										""));
							}
						}
					}
					if (item.has("rating") && !item.isNull("rating")) {
						JSONObject rating = item.getJSONObject("rating");
						if (rating.has("difficulty")
								&& !rating.isNull("difficulty")) {
							tour.setDifficulty(rating.optInt("difficulty", -1));
						}
						if (rating.has("technique")
								&& !rating.isNull("technique")) {
							tour.setTechnique(rating.optInt("technique", -1));
						}
						if (rating.has("qualityOfExperience")
								&& !rating.isNull("qualityOfExperience")) {
							tour.setQualityOfExperience(rating.optInt(
									"qualityOfExperience", -1));
						}
						if (rating.has("landscape")
								&& !rating.isNull("landscape")) {
							tour.setLandscape(rating.optInt("landscape", -1));
						}
						if (rating.has("condition")
								&& !rating.isNull("condition")) {
							tour.setCondition(rating.optInt("condition", -1));
						}
					}
					if (item.has("elevation") && !item.isNull("elevation")) {
						JSONObject elevation = item.getJSONObject("elevation");
						if (elevation.has("maxAltitude")
								&& !elevation.isNull("maxAltitude")) {
							tour.setMaxAltitude(elevation.optInt("maxAltitude",
									-1));
						}
						if (elevation.has("ascent")
								&& !elevation.isNull("ascent")) {
							tour.setAscent(elevation.optInt("ascent", -1));
						}
						if (elevation.has("descent")
								&& !elevation.isNull("descent")) {
							tour.setDescent(elevation.optInt("descent", -1));
						}
						if (elevation.has("minAltitude")
								&& !elevation.isNull("minAltitude")) {
							tour.setMinAltitude(elevation.optInt(
									"minAltitude", -1));
						}
					}
					if (item.has("meta") && !item.isNull("meta")) {
						JSONObject meta = item.getJSONObject("meta");
						if (meta.has("source") && !meta.isNull("source")) {
							JSONObject source_ = meta.getJSONObject("source");
							if (source_.has("name") && !source_.isNull("name")) {
								tour.setSourceName(source_.getString("name"));
							}
							if (source_.has("url") && !source_.isNull("url")) {
								tour.setSourceUrl(source_.getString("url"));
							}
							if (source_.has("logo") && !source_.isNull("logo")) {
								JSONObject logo = source_
										.getJSONObject("logo");
								if (logo.has("id") && !logo.isNull("id")) {
									tour.setSourceLogoImageId(logo
											.getString("id"));
								}
							}
						}
						if (meta.has("author") && !meta.isNull("author")) {
							tour.setAuthor(meta.getString("author"));
						}
					}
					tours.add(tour);
				}
			}
		} catch (JSONException e) {
			// A malformed reply is reported as an abort instead of a response, and the early
			// return skips tracking. The list may still hold the tours parsed before the error.
			onAborted(this);
			e.printStackTrace();
			return;
		}

		// The listener is told before tracking starts, so it sees the final tours list.
		if (listener != null) {
			listener.onResponseReceived(this);
		}

		// The configured pattern's placeholders are filled in: <CONTEXT> with teaser, <IDS> with
		// the comma-joined tour ids in list order, and <KEY> with the configured API key. No
		// listener is attached to this GET.
		if (AppConfig.getInstance().OutdoorActive_Tracking_Url_Pattern != null) {
			String url = AppConfig.getInstance().OutdoorActive_Tracking_Url_Pattern;
			if (url.contains("<CONTEXT>")) {
				url = url.replace("<CONTEXT>", "teaser");
			}
			if (url.contains("<IDS>")) {
				String ids = "";
				for (Tour tour : tours) {
					if (tours.indexOf(tour) != 0) {
						ids = ids + ",";
					}
					ids = ids + tour.getId();
				}
				url = url.replace("<IDS>", ids);
			}
			if (url.contains("<KEY>")) {
				url = url.replace("<KEY>",
						AppConfig.getInstance().OutdoorActive_API_KEY);
			}

			HttpGetRequest httpRequest = new HttpGetRequest();
			httpRequest.setBaseUrl(url);
			httpRequest.start();
		}

		// Cleared last, after both the listener call and the tracking start.
		this.setActive(false);
	}

	public void applyFilter(int maxDistanceFilter, int maxRiseFilter,
			ArrayList<Category> categoriesFilter,
			ArrayList<Region> regionsFilter) {
		// The lists are stored by reference; generateUrl tolerates null lists through its checks.
		this.maxDistanceFilter = maxDistanceFilter;
		this.maxRiseFilter = maxRiseFilter;
		this.categoriesFilter = categoriesFilter;
		this.regionsFilter = regionsFilter;
	}

	@Override
	public void start() {
		// Begins at the first page, index 0.
		this.start(0);
	}

	public void start(int pageIndex) {
		String url = generateUrl(pageIndex);
		// Marked active before the request is issued; the reply comes back through this object's
		// own listener methods.
		this.setActive(true);
		HttpRequest.request(url, false, this);
	}
}
