package com.ixvatro.common.gpx;

import android.graphics.RectF;
import android.location.Location;
import android.util.Xml;
import android.util.Xml.Encoding;

import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.basic.GPXLink;
import com.ixvatro.common.gpx.basic.GPXMetaData;
import com.ixvatro.common.gpx.basic.GPXTrack;
import com.ixvatro.common.gpx.basic.GPXTrackSegment;
import com.ixvatro.common.gpx.basic.GPXWaypoint;
import com.ixvatro.common.gpx.exception.GPXException;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.http.elevation.ElevationData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GPXFileParser extends DefaultHandler {
	private ElevationData currentElevationData;

	public static int MAX_NUMBEROF_TRACKPOINTS = 5000;

	public static Encoding GPX_ENCODING = Encoding.UTF_8;

	// ===========================================================
	// Fields
	// ===========================================================
	private boolean active = true;
	private Map<String, String> currentExtensions;
	private GPXWaypoint currentWayPoint;
	private GPXLink currentLink;
	private GPXTrack currentTrack;
	private GPXTrackSegment currentTrackSegment;
	private List<GPXWaypoint> gpxGeneralWayPoints;
	private GPXMetaData metadata;
	private String gpxVersion = "1.1";
	/**
	 * Sentinel meaning no elevation has been read yet, so the first trkpt ele adds no ascent or
	 * descent.
	 */
	private double previousElevationHeight = -Double.MAX_VALUE;
	/**
	 * A value of 0 for both coordinates means no previous point; it is reset at each trkseg, so
	 * distances never span segments.
	 */
	private double previousLatitude;
	private double previousLongitude;
	private boolean splitTracks = false;
	private final List<GPX> gpxList = new ArrayList<GPX>();
	private RectF boundingBox;
	/**
	 * Indicates if the currently parsed GPX Track (all trackpoints) are located in the given BoundingBox.
	 */
	private boolean isGPXTrackinBoundingBox = false;
	private int trackPointCounter = 0;
	private final SimpleDateFormat xsdDateTimeFormat = new SimpleDateFormat(
	"yyyy-MM-dd'T'HH:mm:ss");
	{
		xsdDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * List of currentPath of open xml tag names
	 */
	private final List<String> xPath = new LinkedList<String>();

	private final GPX currentGPX = new GPX();
	private String innerText;

	// ===========================================================
	// Constructors
	// ===========================================================

	public GPXFileParser() {

	}

	public GPXFileParser(final boolean splitTracks) {
		this.splitTracks = splitTracks;
	}

	public GPXFileParser(final boolean splitTracks, final RectF boundingBox) {
		this.splitTracks = splitTracks;
		this.boundingBox = boundingBox;
	}
	
	public void abort(){
		active=false;
	}
	@Override
	public void characters(final char[] ch, final int start, final int length)
	throws SAXException {
		if(!active)
			return;
		super.characters(ch, start, length);
		/* Copy important parts of innerText. */
		this.innerText += new String(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
		if(!active)
			return;
		/* Split the GPX to tracks*/
		if(splitTracks){
			/* Split contents of this.currentGPX to the gpxList. */
			this.splitTracks();
			/* Just add some text to the names and description of the GPX files.*/
			for (int i = 0; i < this.gpxList.size(); i++) {
				final GPX gpx = this.gpxList.get(i);
				if(gpx.getMetaData() == null){
					gpx.setMetaData(new GPXMetaData());
				}
				/* If a name or a description was found in _.gpx_*/
				if((gpx.getMetaData().getName() != null && gpx.getMetaData().getName().length() != 0)
						|| (gpx.getMetaData().getDescription() != null && gpx.getMetaData().getDescription().length() != 0)){
					
					if(gpx.getMetaData().getName() != null && gpx.getMetaData().getName().length() > 0){
						/* If there are more than 1 tracks append a number to the name*/
						if(this.gpxList.size() > 1){
							// Numbering starts at 1, so with three tracks named "Tour" the results
							// are "Tour 1", "Tour 2", "Tour 3".
							gpx.getMetaData().setName(gpx.getMetaData().getName() + " " + (i+1));
						}
					}else if(gpx.getMetaData().getDescription() != null && gpx.getMetaData().getDescription().length() > 0){
						/* If there are more than 1 tracks append a number to the description*/
						if(this.gpxList.size() > 1){
							gpx.getMetaData().setDescription(gpx.getMetaData().getDescription() + " " + (i+1));
						}
					}

				}else{ /* If the name and the description is empty */
					// Without a name or description a timestamp name is used, e.g.
					// "20240105-1430", numbered when there are several tracks.
					final String d = (new SimpleDateFormat("yyyyMMdd-HHmm").format(Calendar.getInstance().getTime()));
					
					if(this.gpxList.size() > 1){
						gpx.getMetaData().setName(d + " " + (i + 1));
					} else {
						gpx.getMetaData().setName(d);
					}
					
				}
			}
		}else{ /* not splitTracks */
			this.gpxList.add(this.currentGPX);
			if(this.currentGPX.getMetaData() == null){
				currentGPX.setMetaData(new GPXMetaData());
			}
			
			/* If there are no names and descriptions found in _.gpx_*/
			if((this.currentGPX.getMetaData().getName() == null || this.currentGPX.getMetaData().getName().length() == 0)
					&& (this.currentGPX.getMetaData().getDescription() == null || this.currentGPX.getMetaData().getDescription().length() == 0)){
				
				// Only a missing name and description trigger the timestamp name; a description
				// alone is kept without a name.
				this.currentGPX.getMetaData().setName(new SimpleDateFormat("yyyyMMdd-HHmm").format(Calendar.getInstance().getTime()));
			}
		}

		super.endDocument();
	}

	@Override
	public void endElement(final String uri, final String localName, final String qName)
	throws SAXException {
		if(!active)
			return;
		super.endElement(uri, localName, qName);

		// The closing tag is still the last xPath entry here; it is removed only at the end of
		// this method.
		String currentTag = xPath.get(xPath.size() - 1);
		String parentTag = (xPath.size() > 1 ? xPath.get(xPath.size() - 2) : null);
		// Any child of extensions is stored by tag name; this branch comes first, so those
		// children never reach the later checks.
		if("extensions".equals(parentTag)){
			this.currentExtensions.put(currentTag, innerText);
		}else if(currentTag.equals("name") && (parentTag.equals("metadata") || parentTag.equals("gpx"))){
			this.metadata.setName(this.innerText);
		}else if(currentTag.equals("desc") && (parentTag.equals("metadata") || parentTag.equals("gpx"))){
			this.metadata.setDescription(this.innerText);
		}else if(currentTag.equals("name") && parentTag.equals("author") || (currentTag.equals("author") && parentTag.equals("gpx"))){
			this.metadata.setAuthorName(this.innerText);
		}else if(currentTag.equals("time") && (parentTag.equals("metadata") || parentTag.equals("gpx"))){
			try {
				this.metadata.setTime(this.xsdDateTimeFormat.parse(this.innerText).getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		else if(currentTag.equals("mdvlocallystored") && parentTag.equals("extensions")){
			currentExtensions.put("mdvlocallystored", this.innerText);
		}		
		else if(currentTag.equals("extensions")){
			if(parentTag.equals("metadata")){
				this.metadata.setExtensions(this.currentExtensions);
				this.currentExtensions = null;
			}
		}
		// ---------- Waypoint ----------
		else if(currentTag.equals("name") && this.currentWayPoint != null){
			this.currentWayPoint.setName(this.innerText);
		}else if(currentTag.equals("desc") && this.currentWayPoint != null){
			this.currentWayPoint.setDescription(this.innerText);
		}else if(currentTag.equals("ele") && parentTag.equals("wpt")){
			this.currentWayPoint.setAltitude(Double.parseDouble(this.innerText));
		}else if(currentTag.equals("time") && this.currentWayPoint != null){
			try {
				this.currentWayPoint.setTime(this.xsdDateTimeFormat.parse(this.innerText).getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}else if(currentTag.equals("src") && this.currentWayPoint != null){
			this.currentWayPoint.setSrc(this.innerText);
		}else if(currentTag.equals("type") && this.currentWayPoint != null){
			this.currentWayPoint.setType(this.innerText);
		}else if(currentTag.equals("link") && (parentTag.equals("metadata") || parentTag.equals("gpx"))){
			this.metadata.addLink(this.currentLink);
		}else if(currentTag.equals("link") && this.currentWayPoint != null){
			this.currentWayPoint.addLink(this.currentLink);
		}else if(currentTag.equals("link") && parentTag.equals("trk")){
			this.currentTrack.addLink(this.currentLink);
		}
		// finished wpt ======================================================
		else if(currentTag.equals("wpt") && parentTag.equals("gpx")){
			if(this.gpxGeneralWayPoints == null){
				this.gpxGeneralWayPoints = new ArrayList<GPXWaypoint>();
			}
			this.gpxGeneralWayPoints.add(this.currentWayPoint);
			this.currentWayPoint = null;
		}else if(currentTag.equals("text") && parentTag.equals("link")){
			this.currentLink.text = this.innerText;
		}else if(currentTag.equals("name") && (parentTag.equals("trk") || parentTag.equals("rte"))){
			this.currentTrack.setName(this.innerText);
		}else if(currentTag.equals("desc") && (parentTag.equals("trk") || parentTag.equals("rte"))){
			this.currentTrack.setDescription(this.innerText);
		}else if(currentTag.equals("src") && (parentTag.equals("trk") || parentTag.equals("rte"))){
			this.currentTrack.setSrc(this.innerText);
		}else if((currentTag.equals("type") && (parentTag.equals("trk") || parentTag.equals("rte")))){
			this.currentTrack.setType(this.innerText);
		}else if(currentTag.equals("trkseg") && parentTag.equals("trk")){
			this.currentTrack.addTrackSegment(this.currentTrackSegment);
			this.currentTrackSegment = null;
		}else if(currentTag.equals("ele") && parentTag.equals("trkpt")){
			/* Accumulate the total ascent and descent of the track. */
			final double currentElevationHeight = Double.parseDouble(this.innerText);
			// Ascent and descent are summed separately; heights 100, 110, 105 give 10 up and 5
			// down.
			if(this.previousElevationHeight != -Double.MAX_VALUE){
				final double upwardDifference = currentElevationHeight - this.previousElevationHeight;
				if (upwardDifference > 0) {
					this.currentElevationData.setTotalUpwardMeters(this.currentElevationData.getTotalUpwardMeters() + upwardDifference);
				}
				final double downwardDifference = this.previousElevationHeight - currentElevationHeight;
				if (downwardDifference > 0) {
					this.currentElevationData.setTotalDownwardMeters(this.currentElevationData.getTotalDownwardMeters() + downwardDifference);
				}
			}
			this.previousElevationHeight = currentElevationHeight;

			// Elevation is kept on the point as well as being added to the track totals.
			this.currentWayPoint.setAltitude(currentElevationHeight);
		}else if(currentTag.equals("trkpt") || currentTag.equals("rtept")){
			this.trackPointCounter++;
			/* If the number of track points exceeds the maximum stop parsing. */
			if(this.trackPointCounter > MAX_NUMBEROF_TRACKPOINTS){
				this.abort();
				return;
			}else{
				/* Calculate the distance between the previous and current track point. */
				if(this.previousLatitude != 0 && this.previousLongitude != 0){
					float[] s = new float[3];
					Location.distanceBetween(this.previousLatitude, this.previousLongitude, this.currentWayPoint.getLatitude(), this.currentWayPoint.getLongitude(), s);
					final double distance = s[0];
					this.currentElevationData.setLength(this.currentElevationData.getLength() + distance);
				}
				this.previousLatitude = this.currentWayPoint.getLatitude();
				this.previousLongitude = this.currentWayPoint.getLongitude();

				/* Check whether the BoundingBox intersects the currently read GPX Track.
				 * It is assumed that at least one TrackPoint from the Track is in the boundingBox
				 * if a BoundingBox is given. */
				if(boundingBox != null && !this.isGPXTrackinBoundingBox){
					// The latitude is compared against left/right and the longitude against
					// bottom/top of the RectF.
					if(this.currentWayPoint.getLatitude() >= this.boundingBox.left && this.currentWayPoint.getLatitude() <= this.boundingBox.right
							&& this.currentWayPoint.getLongitude() >= this.boundingBox.bottom && this.currentWayPoint.getLongitude() <= this.boundingBox.top){
						this.isGPXTrackinBoundingBox = true;
					}
				}

				/* When the <trkpt> has ended add the parsed <trkpt> to the current <trkseg>.*/
				if(this.currentTrackSegment == null){
					this.currentTrackSegment = new GPXTrackSegment();
				}
				this.currentTrackSegment.addTrackPoint(this.currentWayPoint);
				this.currentWayPoint = null;
			}
		}else if(currentTag.equals("trk") || currentTag.equals("rte")){
			if(currentTag.equals("rte")){
				/* Put all track points inside the current route to one list. */
				this.currentTrack.addTrackSegment(this.currentTrackSegment);
				this.currentTrackSegment = null;
			}
			// Elevation totals and length belong to this track; a new ElevationData is created at
			// the next trk or rte.
			this.currentTrack.setElevationData(this.currentElevationData);

			this.currentGPX.addTrack(this.currentTrack);
			this.currentTrack = null;
			
			this.currentElevationData = null;
		}else if(currentTag.equals("gpx")){
			// Waypoints and metadata are attached only at the closing gpx tag, after all children
			// are read.
			this.currentGPX.setWayPoints(this.gpxGeneralWayPoints);
			this.currentGPX.setMetaData(this.metadata);
		}
		this.xPath.remove(this.xPath.size()-1);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	public List<GPX> getGPXList() {
		return this.gpxList;
	}
	


	public boolean isActive() {
		return active;
	}

	public boolean isGPXTrackInBoundingBox() {
		// With no bounding box every track counts as inside.
		return this.boundingBox == null ? true : this.isGPXTrackinBoundingBox;
	}

	public void parseGPX(final File gpxFile){
		try {
			this.currentGPX.setFilename(gpxFile.getName());
			final InputStream is = new FileInputStream(gpxFile);
			// The whole file is read into memory so the encoding can be sniffed from its first
			// bytes.
			final byte[] contents = HttpRequest.readStreamToArray(is);
			this.parseGPX(contents);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GPXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The method runs through the whole GPX and collects the information for the GPX object by the fired sax events.
	 * The collected information can be accessed by {@link #getGPXList()}
	 * @param contents
	 * @throws GPXException
	 */
	public void parseGPX(final byte[] contents) throws GPXException {
		/* Check the XML encoding for extraction. */

		String encodingString = null;
		Encoding encoding = null;
		try {
			/* Get the length 50 chars of the stream and extract the string inclusive the encoding definition! */
			final String encodingSplit[] = new String(contents, 0, 50).split("encoding=\"");
			encodingString = encodingSplit[1].substring(0, encodingSplit[1].indexOf("\""));
		} catch (final Exception e) {
			/* If there is no encoding used. */
		}
		
		try {
			// With a null name the encoding lookup is expected to fail and go to the catch blocks,
			// leaving the file unparsed.
			encoding = Xml.findEncodingByName(encodingString);			
			Xml.parse(new ByteArrayInputStream(contents), encoding, this);
			/* If the number of track points exceeds the maximum throw an exception. */
			if(this.trackPointCounter > MAX_NUMBEROF_TRACKPOINTS){
				throw new GPXException(3, "Aborting GPX Track parsing. There are too many trackPoints. Max:" + MAX_NUMBEROF_TRACKPOINTS);
			}
		} catch (final SAXException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits contents of each track of {@link #currentGPX} to {@link #gpxList}.
	 */
	private void splitTracks() {
		// The track and its points are shared with currentGPX, not copied; only waypoints and
		// metadata are copied.
		if(this.currentGPX.getTracks() != null){
			for (final GPXTrack track : this.currentGPX.getTracks()) {
				final GPX newGPX = new GPX();
				/* Copy all general waypoints to the new gpx. */
				if (this.gpxGeneralWayPoints != null) {
					final List<GPXWaypoint> copiedWayPoints = new ArrayList<GPXWaypoint>();
					for (final GPXWaypoint wayPoint : gpxGeneralWayPoints) {
						copiedWayPoints.add(wayPoint.copy());
					}
					newGPX.setWayPoints(copiedWayPoints);
				}
				/* Set the copied metadata from the original file. */
				newGPX.setMetaData(this.metadata.copy());
				newGPX.addTrack(track);
				this.gpxList.add(newGPX);
			}
		}
	}

	@Override
	public void startDocument() throws SAXException {
		if(!active)
			return;
		// Resets the point limit count for each document, since the same parser can run parseGPX
		// again.
		this.trackPointCounter = 0;
		super.startDocument();
	}
	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
	throws SAXException {
		if(!active)
			return;
		super.startElement(uri, localName, qName, attributes);
		/* Reset any prior text. */
		this.innerText = "";
		/* Save the current path in the XML file path to check the parent tags later on. */
		this.xPath.add(localName);
		String parentTag = (xPath.size() > 1 ? xPath.get(xPath.size() - 2) : null);
		/* Parse the GPX tag. */
		if (localName.equals("gpx")) {
			if (attributes.getValue("version") != null) {
				this.gpxVersion = attributes.getValue("version");
			}
			// GPX 1.0 has no metadata element; name, desc and time sit directly under gpx, so
			// metadata is created here.
			if(this.gpxVersion.equals("1.0")){ /* GPX 1.0 */
				this.metadata = new GPXMetaData();		
			}
		}else if(localName.equals("metadata")){
			this.metadata = new GPXMetaData();
		}
		// ---------- Track ----------

		else if(localName.equals("trk") || localName.equals("rte")){
			this.currentTrack = new GPXTrack();
			this.currentElevationData = new ElevationData();
			this.previousElevationHeight = -Double.MAX_VALUE;
			this.previousLatitude = 0;
			this.previousLongitude = 0;
			// Makes sure metadata exists for splitTracks, which copies it for every track.
			if(this.metadata ==null){
				this.metadata = new GPXMetaData();
			}
		}else if(localName.equals("trkseg") && parentTag.equals("trk")){
			/* Reset the previous latitude and longitude.*/
			this.previousLatitude = 0;
			this.previousLongitude = 0;
			this.currentTrackSegment = new GPXTrackSegment();
		}else if((localName.equals("trkpt") && parentTag.equals("trkseg")) || (localName.equals("rtept") && parentTag.equals("rte"))){
			// The lat and lon attributes are required; a missing one fails the number parse.
			this.currentWayPoint = new GPXWaypoint(Double.parseDouble(attributes.getValue("lat")), Double.parseDouble(attributes.getValue("lon")));		
		}
		// ---------- Waypoint ----------
		else if(localName.equals("wpt")){
			this.currentWayPoint = new GPXWaypoint(Double.parseDouble(attributes.getValue("lat")), Double.parseDouble(attributes.getValue("lon")));

		}else if(localName.equals("link")){
			this.currentLink = new GPXLink();
			this.currentLink.url = attributes.getValue("href");
		}
		
		else if(localName.equals("extensions")){
			this.currentExtensions = new HashMap<String, String>();
		}
	}

}
