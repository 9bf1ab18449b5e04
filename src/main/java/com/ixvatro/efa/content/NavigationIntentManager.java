/*
 * Builds outgoing trip-planning links with getNavigationUri and reads incoming ones with
 * handleNavigationUri, which passes google.navigation links on to the Google reader. Both
 * directions go through the protected pair getURIForOdv and parseOdvFromURIValue, so a subclass
 * that overrides one should override the other to keep links readable in both directions. Nothing
 * is returned; the points read are stored as global values for the screens that open next.
 */
package com.ixvatro.efa.content;

import android.net.Uri;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;

/**
 * Deep links into the journey planner: a URI carries the origin and destination as the query
 * parameters "origin" and "destination", each an Odv written by getURIForOdv and read back by
 * parseOdvFromURIValue (subclasses choose the encoding). Read points become the global values
 * "Origin" and "Destination" the input views start from. Google navigation links
 * (google.navigation:q=…) go to handleGoogleNavigationParameters.
 */
public class NavigationIntentManager {

	/** The link to plan a trip between the two points. */
	public Uri getNavigationUri(String scheme, Odv origin, Odv destination) {
		return new Uri.Builder().scheme(scheme).authority("navigation")
				.appendQueryParameter("origin", getURIForOdv(origin))
				.appendQueryParameter("destination", getURIForOdv(destination)).build();
	}

	/** Takes the points of a link; false when it names none. */
	public boolean handleNavigationUri(Uri uri) {
		// This is checked first because a google.navigation link keeps its data in the
		// scheme-specific part, not in an origin/destination query.
		if ("google.navigation".equals(uri.getScheme()))
			return handleGoogleNavigationParameters(uri);
		boolean handled = false;
		String origin = uri.getQueryParameter("origin");
		// Missing or empty values are skipped, so a link with only a destination leaves any stored
		// Origin unchanged.
		if (origin != null && origin.length() > 0) {
			GlobalDataManager.getInstance().saveGlobalValue("Origin", parseOdvFromURIValue(origin));
			handled = true;
		}
		String destination = uri.getQueryParameter("destination");
		if (destination != null && destination.length() > 0) {
			GlobalDataManager.getInstance().saveGlobalValue("Destination", parseOdvFromURIValue(destination));
			handled = true;
		}
		return handled;
	}

	/** The point as a URI value: its full name. */
	protected String getURIForOdv(Odv odv) {
		return odv.getFullName();
	}

	/** The point a URI value names: a point of that name for the stop finder. */
	protected Odv parseOdvFromURIValue(String val) {
		Odv odv = new Odv();
		odv.setName(val);
		return odv;
	}

	/**
	 * A Google navigation link (google.navigation:q=lat,lon or q=address) gives the destination:
	 * a WGS84 coordinate or a text to look up. False without a q value.
	 */
	public boolean handleGoogleNavigationParameters(Uri uri) {
		String ssp = uri.getSchemeSpecificPart();
		String q = null;
		// Splits on "&" and keeps the last q= part, decoded; for example, "q=48.1,11.5&mode=w"
		// gives q = "48.1,11.5".
		for (String parameter : ssp.split("&"))
			if (parameter.startsWith("q="))
				q = Uri.decode(parameter.substring(2));
		if (q == null || q.length() == 0)
			return false;
		Odv destination;
		String[] latLon = q.split(",");
		// Anything that is not two parseable numbers falls back to a named point. For example,
		// "Main Street 1" throws NumberFormatException, and "48.1" alone throws
		// ArrayIndexOutOfBoundsException; both are RuntimeExceptions.
		try {
			double lat = Double.parseDouble(latLon[0].trim());
			double lon = Double.parseDouble(latLon[1].trim());
			destination = new Odv("WGS84[DD.ddddd]");
			// setCoords takes x before y, so the longitude goes first.
			destination.setCoords(lon, lat);
			destination.setType("coord");
		} catch (RuntimeException e) {
			destination = parseOdvFromURIValue(q);
		}
		GlobalDataManager.getInstance().saveGlobalValue("Destination", destination);
		return true;
	}
}
