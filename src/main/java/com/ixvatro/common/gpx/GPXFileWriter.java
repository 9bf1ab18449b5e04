/*
 * Serialises a GPX object to a file with Android's XML pull serializer. The order is: metadata,
 * then waypoints, then tracks with their segments and points. This follows the element order the
 * GPX 1.1 schema requires. Null texts and unknown values produce no element at all, so the output
 * holds only what is known. All elements are written in the GPX 1.1 namespace.
 */
package com.ixvatro.common.gpx;

import android.util.Xml;

import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.basic.GPXMetaData;
import com.ixvatro.common.gpx.basic.GPXTrack;
import com.ixvatro.common.gpx.basic.GPXTrackSegment;
import com.ixvatro.common.gpx.basic.GPXWaypoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.xmlpull.v1.XmlSerializer;

/**
 * Writes a {@link GPX} as a GPX 1.1 file in UTF-8, in the form {@link GPXFileParser} reads (times
 * as yyyy-MM-dd'T'HH:mm:ss in UTC, as the parser reads them).
 */
public class GPXFileWriter {
	private static final String NAMESPACE = "http://www.topografix.com/GPX/1/1";

	/**
	 * An instance field, so each writer has its own formatter; the block below fixes it to UTC
	 * before any use.
	 */
	private final SimpleDateFormat xsdDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	{
		xsdDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * @return false if the file could not be written
	 */
	public boolean writeToFile(GPX gpx, File file) {
		// Kept outside the try so the finally block can close the file on both success and
		// failure.
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			// Written by hand: the parser finds the encoding only in double quotes.
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			// startDocument is never called, so the serializer adds no second declaration after
			// the one written by hand.
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(writer);
			// Declared before the first tag so the namespace becomes the default one on <gpx> and
			// no element carries a prefix.
			xml.setPrefix("", NAMESPACE);
			xml.startTag(NAMESPACE, "gpx");
			xml.attribute(null, "version", "1.1");
			xml.attribute(null, "creator", getClass().getName());

			GPXMetaData metaData = gpx.getMetaData();
			if (metaData != null) {
				xml.startTag(NAMESPACE, "metadata");
				writeText(xml, "name", metaData.getName());
				writeText(xml, "desc", metaData.getDescription());
				writeTime(xml, metaData.getTime());
				xml.endTag(NAMESPACE, "metadata");
			}
			// Waypoints may be null, but the track list never is, so only waypoints need the
			// check.
			if (gpx.getWayPoints() != null) {
				for (GPXWaypoint wayPoint : gpx.getWayPoints()) {
					writePoint(xml, "wpt", wayPoint);
				}
			}
			for (GPXTrack track : gpx.getTracks()) {
				xml.startTag(NAMESPACE, "trk");
				writeText(xml, "name", track.getName());
				writeText(xml, "desc", track.getDescription());
				for (GPXTrackSegment segment : track.getTrackSegments()) {
					xml.startTag(NAMESPACE, "trkseg");
					for (GPXWaypoint point : segment.getTrackPoints()) {
						writePoint(xml, "trkpt", point);
					}
					xml.endTag(NAMESPACE, "trkseg");
				}
				xml.endTag(NAMESPACE, "trk");
			}
			xml.endTag(NAMESPACE, "gpx");
			// Closes any tag still open and flushes the serializer into the writer before it is
			// closed.
			xml.endDocument();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			// The file may already hold partial XML at this point; it is left on disk.
			return false;
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) { /* */ }
		}
	}

	private void writePoint(XmlSerializer xml, String tag, GPXWaypoint point) throws IOException {
		xml.startTag(NAMESPACE, tag);
		// Attributes must follow startTag directly, before any child element is written.
		xml.attribute(null, "lat", String.valueOf(point.getLatitude()));
		xml.attribute(null, "lon", String.valueOf(point.getLongitude()));
		// NaN marks an unknown altitude, so no <ele> is written for it.
		if (!Double.isNaN(point.getAltitude())) {
			writeText(xml, "ele", String.valueOf(point.getAltitude()));
		}
		writeTime(xml, point.getTime());
		writeText(xml, "name", point.getName());
		writeText(xml, "desc", point.getDescription());
		xml.endTag(NAMESPACE, tag);
	}

	private void writeTime(XmlSerializer xml, long time) throws IOException {
		// 0 means unknown and writes no <time>; e.g. 86,400,000 ms writes "1970-01-02T00:00:00".
		if (time != 0) {
			writeText(xml, "time", xsdDateTimeFormat.format(time));
		}
	}

	private void writeText(XmlSerializer xml, String tag, String text) throws IOException {
		if (text != null) {
			xml.startTag(NAMESPACE, tag);
			xml.text(text);
			xml.endTag(NAMESPACE, tag);
		}
	}
}
