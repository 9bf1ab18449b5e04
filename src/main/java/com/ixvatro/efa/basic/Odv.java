/*
 * A serializable point model used to build journey-planner requests and to compare points.
 * Identity comes from the stop id for stops, then the stateless id, then the coordinates with the
 * name; equalsForEFA and getParameterString both follow that order, and the static IGNORE_ flags
 * switch sources off for every point. Distances use Location.distanceBetween for WGS84 map names
 * and plane geometry for all others. copy and the protected copy constructor deep-copy through
 * Java serialization, which skips the transient icon, so the icon is reattached by reference.
 */
package com.ixvatro.efa.basic;

import android.graphics.Bitmap;
import android.location.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Origin, destination or via point of the journey planner: a stop, POI, address or plain
 * coordinate, with its ids, names, coordinates (in the map system mapName), times and attributes.
 * getParameterString builds the point parameters (name_X/type_X) of EFA requests.
 */
public class Odv implements Serializable {

	public static final String TYPE_ODV_ANY = "any";
	public static final String TYPE_ODV_STOP = "stop";
	public static final String TYPE_ODV_ANY_STOP = "anyStop";
	public static final String TYPE_ODV_POI = "poi";
	public static final String TYPE_ODV_ANY_POI = "anyPoi";
	public static final String TYPE_ODV_POI_POINT = "poiPoint";
	public static final String TYPE_ODV_POI_AREA = "poiArea";
	public static final String TYPE_ODV_COORD = "coord";
	public static final String TYPE_ODV_CURRENT_POSITION = "currentPosition";

	/** Full name of a point: placeholders <place>, <separator> and <name>. */
	public static String FULL_NAME_PATTERN = "<place><separator><name>";
	public static String FULL_NAME_SEPARATOR = ", ";
	public static String DEFAULT_MAP_TYPE = "WGS84[DD.ddddd]";
	/**
	 * Global switches read by equalsForEFA and getParameterString; changing one affects every
	 * point at once.
	 */
	public static boolean IGNORE_STATELESS_ID = false;
	public static boolean IGNORE_GLOBAL_ID = false;

	/** Stop details beyond the id: global id (gid), stop area and the DIVA platform. */
	public static class AdditionalStopInformation implements Serializable {
		public String globalId;
		public String area;
		public String divaPlatform;
	}

	/** Details of a coord request object; realTimeInfo holds the live occupancy of park objects. */
	public static class CoordInfoDetails implements Serializable {
		public static class RealTimeInfo implements Serializable {
			/**
			 * -1 marks an unknown count; the booking overview shows free places only when the
			 * value differs from it.
			 */
			public double freePlaces = -1;
			public double occupiedPlaces = -1;
		}

		public RealTimeInfo realTimeInfo = new RealTimeInfo();
	}

	private String id;
	private String statelessID;
	private String name;
	private String placeName;
	private int placeID = -1;
	private int omc = -1;
	private String type = TYPE_ODV_ANY;
	private String mapName = DEFAULT_MAP_TYPE;
	/**
	 * hasValidCoordinates treats -1/-1 and 0/0 alike as having no coordinates.
	 */
	private double coordX = -1;
	private double coordY = -1;
	private int level;
	private float accuracy;
	private int majorMot = -1;
	private int matchQuality;
	private String description;
	private String platformString;
	private long plannedTime = -1;
	private long realTime = -1;
	private HashMap<String, String> attributes = new HashMap<String, String>();
	private List<Link> links = new ArrayList<Link>();
	private ArrayList<Line> servingLines = new ArrayList<Line>();
	private ArrayList<Integer> availableMots = new ArrayList<Integer>();
	private ArrayList<String> tags = new ArrayList<String>();
	private ArrayList<String> tariffZones = new ArrayList<String>();
	private AdditionalStopInformation additionalStopInformation = new AdditionalStopInformation();
	private CoordInfoDetails coordInfoDetails;
	/**
	 * Transient, so serialization, and therefore copy, leaves it out; both copy paths put it back
	 * by reference.
	 */
	private transient Bitmap icon;

	public Odv() {
	}

	public Odv(String mapName) {
		this.mapName = mapName;
	}

	/**
	 * Takes DEFAULT_MAP_TYPE as it stands when the object is built, through the field initializer.
	 */
	public Odv(double x, double y) {
		this.coordX = x;
		this.coordY = y;
		this.type = TYPE_ODV_COORD;
	}

	/** A deep copy of the given point, for subclasses. */
	protected Odv(Odv source) {
		// The source is deep-copied first, so this point shares nothing with it except the icon.
		Odv c = source.copy();
		this.id = c.id;
		this.statelessID = c.statelessID;
		this.name = c.name;
		this.placeName = c.placeName;
		this.placeID = c.placeID;
		this.omc = c.omc;
		this.type = c.type;
		this.mapName = c.mapName;
		this.coordX = c.coordX;
		this.coordY = c.coordY;
		this.level = c.level;
		this.accuracy = c.accuracy;
		this.majorMot = c.majorMot;
		this.matchQuality = c.matchQuality;
		this.description = c.description;
		this.platformString = c.platformString;
		this.plannedTime = c.plannedTime;
		this.realTime = c.realTime;
		this.attributes = c.attributes;
		this.links = c.links;
		this.servingLines = c.servingLines;
		this.availableMots = c.availableMots;
		this.tags = c.tags;
		this.tariffZones = c.tariffZones;
		this.additionalStopInformation = c.additionalStopInformation;
		this.coordInfoDetails = c.coordInfoDetails;
		this.icon = source.icon;
	}

	public void addAttribute(String key, String value) {
		attributes.put(key, value);
	}

	/** A deep copy (the icon is shared). */
	public Odv copy() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			// Writes the whole object graph, so every object reachable from the point must be
			// Serializable; otherwise copy throws IllegalStateException.
			out.writeObject(this);
			out.close();
			Odv copy = (Odv) new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())).readObject();
			copy.icon = icon;
			return copy;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Distance in metres for WGS84 points, else in map units; truncated. */
	public int distanceTo(Odv other) {
		// Truncates toward zero, so 12.9 m becomes 12.
		return (int) distanceToDecimal(other);
	}

	public double distanceToDecimal(Odv other) {
		if (mapName != null && mapName.startsWith("WGS84")) {
			float[] result = new float[1];
			// distanceBetween takes latitude first, so Y is passed before X.
			Location.distanceBetween(coordY, coordX, other.coordY, other.coordX, result);
			return result[0];
		}
		double dx = coordX - other.coordX;
		double dy = coordY - other.coordY;
		// Plane distance: (0,0) and (3,4) are 5 units apart.
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Same point for the journey planner: same stop id for stops, else same stateless id, else
	 * same coordinates and name.
	 */
	public boolean equalsForEFA(Odv other) {
		if (other == null)
			return false;
		// Applies only when both points are stops and this one has an id; the ids then decide
		// alone.
		if (id != null && id.length() > 0 && TYPE_ODV_STOP.equals(type) && TYPE_ODV_STOP.equals(other.type))
			return id.equals(other.id);
		// This point's stateless id then decides alone, so the result is false when the other
		// point has none.
		if (!IGNORE_STATELESS_ID && statelessID != null && statelessID.length() > 0)
			return statelessID.equals(other.statelessID);
		return coordX == other.coordX && coordY == other.coordY && type.equals(other.type)
				&& (name == null ? other.name == null : name.equals(other.name));
	}

	/**
	 * The point parameters of an EFA request for the given prefix (origin, destination, via, dm),
	 * without a leading or trailing "&":
	 * a stop: name_P=&lt;id&gt;&type_P=stop; a point with a stateless id: name_P=&lt;id&gt;&type_P=any;
	 * a coordinate: name_P=x:y:MAP:&lt;name&gt;&type_P=coord; else the text: name_P=&lt;full name&gt;&type_P=any.
	 * Values are URL encoded with the given charset.
	 */
	public String getParameterString(String prefix, String charset) {
		return getParameterString(prefix, charset, false);
	}

	public String getParameterString(String prefix, String charset, boolean platformAccuracy) {
		String value;
		String odvType;
		if (TYPE_ODV_STOP.equals(type) && id != null && id.length() > 0) {
			// Sends the global id in place of the stop id when it is known and IGNORE_GLOBAL_ID is
			// off.
			value = !IGNORE_GLOBAL_ID && additionalStopInformation.globalId != null
					? additionalStopInformation.globalId : id;
			odvType = TYPE_ODV_STOP;
		} else if (!IGNORE_STATELESS_ID && statelessID != null && statelessID.length() > 0) {
			value = statelessID;
			odvType = TYPE_ODV_ANY;
		} else if (hasValidCoordinates()) {
			// x 7.1, y 50.7 and the name "Home" in the default map give
			// "7.1:50.7:WGS84[DD.ddddd]:Home" before encoding. Coordinates come before a plain id,
			// so a non-stop that has both is sent as a coordinate.
			value = coordX + ":" + coordY + ":" + mapName + ":" + (name != null ? name : "");
			odvType = TYPE_ODV_COORD;
		} else if (id != null && id.length() > 0) {
			value = id;
			odvType = TYPE_ODV_ANY;
		} else {
			// As a last resort, the readable name is sent as free text.
			value = getFullName();
			odvType = TYPE_ODV_ANY;
		}
		String result = "name_" + prefix + "=" + encode(value, charset) + "&type_" + prefix + "=" + odvType;
		// Added only when requested and when a platform is set, for example "&platform_origin=2".
		if (platformAccuracy && platformString != null && platformString.length() > 0)
			result += "&platform_" + prefix + "=" + encode(platformString, charset);
		return result;
	}

	private static String encode(String value, String charset) {
		try {
			return URLEncoder.encode(value, charset);
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name falls back to the platform's default encoding.
			return URLEncoder.encode(value);
		}
	}

	/** Name with place as FULL_NAME_PATTERN says; the place is left out when the name holds it. */
	public String getFullName() {
		String n = name != null ? name : "";
		// The place is left out when it is empty or already in the name: "Oakton Main St" with
		// place "Oakton" stays as it is, while "Main St" gives "Oakton, Main St".
		if (placeName == null || placeName.length() == 0 || n.contains(placeName))
			return n;
		if (n.length() == 0)
			return placeName;
		return FULL_NAME_PATTERN.replace("<place>", placeName).replace("<separator>", FULL_NAME_SEPARATOR)
				.replace("<name>", n);
	}

	/** The stop name without a platform at its end. */
	public String getNameWithoutPlatform() {
		String n = name != null ? name : "";
		// The platform is cut only when it ends the name, and the rest is trimmed, so "Central 3"
		// with platform "3" gives "Central".
		if (platformString != null && platformString.length() > 0 && n.endsWith(platformString))
			n = n.substring(0, n.length() - platformString.length()).trim();
		return n;
	}

	public String getFullNameWithoutPlatform() {
		String fullName = getFullName();
		if (platformString != null && platformString.length() > 0 && fullName.endsWith(platformString))
			fullName = fullName.substring(0, fullName.length() - platformString.length()).trim();
		return fullName;
	}

	public boolean hasValidCoordinates() {
		// Only both coordinates at -1 or both at 0 count as missing; a single zero axis is still
		// valid.
		return !(coordX == -1 && coordY == -1) && !(coordX == 0 && coordY == 0);
	}

	/** Makes this point the stop with the given name and id. */
	public void setAsStop(String name, String id) {
		this.name = name;
		this.id = id;
		// Setting the stop type means getParameterString and equalsForEFA use this id from then
		// on.
		this.type = TYPE_ODV_STOP;
	}

	public void setCoords(double x, double y) {
		this.coordX = x;
		this.coordY = y;
	}

	public void setCoords(int x, int y) {
		setCoords((double) x, (double) y);
	}

	public void setCoordX(double coordX) {
		this.coordX = coordX;
	}

	public void setCoordX(float coordX) {
		this.coordX = coordX;
	}

	public void setCoordY(double coordY) {
		this.coordY = coordY;
	}

	public void setCoordY(float coordY) {
		this.coordY = coordY;
	}

	public String getArea() {
		return additionalStopInformation.area;
	}

	public float getAccuracy() {
		return accuracy;
	}

	/**
	 * Returns the held object itself, so changes made through it change this point.
	 */
	public AdditionalStopInformation getAdditionalStopInformation() {
		return additionalStopInformation;
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}

	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	public ArrayList<Integer> getAvailableMots() {
		return availableMots;
	}

	public CoordInfoDetails getCoordInfoDetails() {
		return coordInfoDetails;
	}

	public void setCoordInfoDetails(CoordInfoDetails coordInfoDetails) {
		this.coordInfoDetails = coordInfoDetails;
	}

	public double getCoordX() {
		return coordX;
	}

	public double getCoordY() {
		return coordY;
	}

	public String getDescription() {
		return description;
	}

	public String getID() {
		return id;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public int getLevel() {
		return level;
	}

	public List<Link> getLinks() {
		return links;
	}

	public int getMajorMot() {
		return majorMot;
	}

	public String getMapName() {
		return mapName;
	}

	public int getMatchQuality() {
		return matchQuality;
	}

	public String getName() {
		return name;
	}

	public String getPlaceName() {
		return placeName;
	}

	public long getPlannedTime() {
		return plannedTime;
	}

	public String getPlatformString() {
		return platformString;
	}

	public long getRealTime() {
		return realTime;
	}

	public ArrayList<Line> getServingLines() {
		return servingLines;
	}

	public String getStatelessID() {
		return statelessID;
	}

	public ArrayList<String> getTags() {
		return tags;
	}

	public ArrayList<String> getTariffZones() {
		return tariffZones;
	}

	public String getType() {
		return type;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setID(String id) {
		this.id = id;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * Keeps the given list itself, not a copy.
	 */
	public void setLinks(List<Link> links) {
		this.links = links;
	}

	public void setMajorMot(int majorMot) {
		this.majorMot = majorMot;
	}

	public void setMapName(String mapName) {
		this.mapName = mapName;
	}

	public void setMatchQuality(int matchQuality) {
		this.matchQuality = matchQuality;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOmc(int omc) {
		this.omc = omc;
	}

	public void setPlaceID(int placeID) {
		this.placeID = placeID;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public void setPlannedTime(long plannedTime) {
		this.plannedTime = plannedTime;
	}

	public void setPlatformString(String platformString) {
		this.platformString = platformString;
	}

	public void setRealTime(long realTime) {
		this.realTime = realTime;
	}

	public void setStatelessID(String statelessID) {
		this.statelessID = statelessID;
	}

	public void setType(String type) {
		this.type = type;
	}
}
