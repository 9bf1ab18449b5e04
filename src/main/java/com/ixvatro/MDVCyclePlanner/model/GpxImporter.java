/*
 * Reads a GPX document from a content URI into memory, parses it against the accepted bounds from
 * the app configuration, and turns the first parsed GPX into a Trip. One shared importer is
 * created lazily and keeps the context of the first caller. Only content-scheme URIs are read. Any
 * other scheme, a null stream, a track outside the bounds or an empty trip list gives null, and an
 * out-of-bounds track also shows a short toast.
 */
package com.ixvatro.MDVCyclePlanner.model;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.ixvatro.MDVCyclePlanner.CyclePlannerConfig;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.gpx.GPXFileParser;
import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.exception.GPXException;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

public class GpxImporter{
	
	private static GpxImporter instance = null;
	
	private Context context;

	private GpxImporter(Context context){
		this.context = context;
	}
	
	/**
	 * Later calls ignore their context argument and return the instance built on the first call.
	 */
	public static GpxImporter getInstance(Context context){
		if(instance == null)
			instance = new GpxImporter(context);
		return instance;
	}

	public Trip importGPXAsTrip(Uri uri) throws Exception{

		Trip trip = null;

		String scheme = uri.getScheme();
		byte[] gpxFileData = null;
		// Any other scheme skips all work, so trip stays null and null is returned.
		if(ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			ContentResolver contentResolver = context.getContentResolver();
			InputStream inputStream = contentResolver.openInputStream(uri);
			if(inputStream == null){
				return null;
			}
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			int nRead;
			byte[] data = new byte[1024];
			// Copies the stream in chunks of up to 1024 bytes until read returns -1 at end of
			// stream.
			while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}

			buffer.flush();

			gpxFileData = buffer.toByteArray();

			GPXFileParser parser = new GPXFileParser(false, ((CyclePlannerConfig)AppConfig.getInstance()).GPXImport_AcceptedBounds);
			// The limit is a static field, so setting it here affects every parser in the process.
			GPXFileParser.MAX_NUMBEROF_TRACKPOINTS = 10000;
			parser.parseGPX(gpxFileData);

			// A parse that yields no GPX at all is reported as GPXException code 2.
			if(parser.getGPXList().size() == 0)
				throw new GPXException(2, "Unexpected error while parsing.");


			if(!parser.isGPXTrackInBoundingBox()){
				Toast.makeText(context.getApplicationContext(), R.string.gpx_track_not_in_bounds, Toast.LENGTH_SHORT).show();
			}else{
				DefaultPersistentTripManager persistentTripManager = new DefaultPersistentTripManager(context, null, null);
				persistentTripManager.initAsync();

				GPX gpx = parser.getGPXList().get(0);
				List<Trip> trips = gpx.toTrips();
				if(trips.size() != 0){
					trip = trips.get(0);
					// Every partial trip of the first trip is given mot 107.
					for(PartialTrip pt : trip.getPartialTrips()){
						pt.setMot(107);
					}
				}
			}
		}

		return trip;
	}
}
