/*
 * Turns a stream into GPX objects by reading all of its bytes, closing the stream, and then
 * parsing the bytes. An optional bounding box can filter out whole files.
 */
package com.ixvatro.common.gpx;

import android.content.Context;
import android.graphics.RectF;

import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.exception.GPXException;
import com.ixvatro.common.http.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads GPX files into {@link GPX} objects.
 */
public class GPXManager {

	public GPXManager(Context context) {
	}

	/**
	 * Reads and closes the stream. The result is empty if a bounding box is given and no track
	 * point lies in it (see {@link GPXFileParser}).
	 * 
	 * @param boundingBox may be null
	 * @throws GPXException code 2 if the stream cannot be read, 3 if there are too many track points
	 */
	public List<GPX> importGPXFile(InputStream in, RectF boundingBox) throws GPXException {
		// The stream is read in full and closed before parsing, so a failed parse never leaves it
		// open.
		byte[] contents = HttpRequest.readStreamToArray(in);
		try {
			in.close();
		} catch (IOException e) { /* */ }
		// A null result means the read failed; that becomes error code 2.
		if (contents == null) {
			throw new GPXException(2, "GPX file could not be read.");
		}
		GPXFileParser parser = new GPXFileParser(false, boundingBox);
		parser.parseGPX(contents);
		// With no point inside the box, the caller gets an empty list instead of the parsed files.
		if (!parser.isGPXTrackInBoundingBox()) {
			return new ArrayList<GPX>();
		}
		return parser.getGPXList();
	}
}
