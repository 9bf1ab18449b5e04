/*
 * A lazily created singleton that writes a trip request's raw reply bytes to a file named after
 * the origin and destination. The same pair always maps to the same file, so a new save replaces
 * the old one.
 */
package com.ixvatro.efa.content;

import android.content.Context;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.trip.TripRequest;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Keeps the last trip reply of a connection for offline use: the reply bytes go into the file
 * "offlineTrips/&lt;hash of the origin and destination parameters&gt;.xml" of the app's files.
 */
public class OfflineTripResultsManager {
	private static OfflineTripResultsManager instance;

	public static synchronized OfflineTripResultsManager getInstance() {
		if (instance == null)
			instance = new OfflineTripResultsManager();
		return instance;
	}

	/** False when there is no reply to keep or it could not be written. */
	public boolean saveConnectionTripResults(Context context, Odv origin, Odv destination, TripRequest request) {
		if (context == null || origin == null || destination == null || request == null || request.getResponse() == null)
			return false;
		// The key is the two parameter strings joined by ";", and the file name is its
		// String.hashCode in hex, so a hash of 0x1a2b3c gives "1a2b3c.xml". Two different pairs
		// with equal hashes share one file.
		String key = origin.getParameterString("origin", HttpRequest.URL_CHARSET_NAME) + ";"
				+ destination.getParameterString("destination", HttpRequest.URL_CHARSET_NAME);
		File dir = new File(context.getFilesDir(), "offlineTrips");
		// The result of mkdirs is ignored; if the folder cannot be made, opening the stream fails
		// and the method returns false.
		dir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, Integer.toHexString(key.hashCode()) + ".xml"));
			try {
				out.write(request.getResponse());
			} finally {
				// close runs even when write fails, and a failure of either one is caught below.
				out.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
