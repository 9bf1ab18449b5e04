/*
 * Both system names are checked once in the constructor, so any transformer that exists maps
 * between the two known systems. Every conversion passes through WGS84 degrees: MRCV input is
 * unprojected first, and the result is projected again when the target is MRCV.
 */
package com.ixvatro.efa.util.coords.transformation;

/**
 * Converts coordinates between the coordinate systems named as in the journey planner's
 * coordOutputFormat: "WGS84[DD.ddddd]" (x = longitude, y = latitude in degrees) and "MRCV".
 * <p>
 * MRCV is the spherical Mercator projection in metres (radius 6378137) whose y axis points south
 * from a false northing of 12,000,000: x = R * lon, y = 12000000 - R * ln(tan(pi/4 + lat/2)).
 * (The NVBW start point Map_InitX/Y 1022224/5761562 lies at Stuttgart main station this way.)
 * Other systems are not known here: they throw IllegalArgumentException, and callers fall back to
 * the server's transformation.
 */
public class CoordinateTransformer {
	private static final String WGS84 = "WGS84[DD.DDDDD]";
	private static final String MRCV = "MRCV";
	private static final double EARTH_RADIUS = 6378137.0;
	private static final double MRCV_FALSE_NORTHING = 12000000.0;

	private final String from;
	private final String to;

	public CoordinateTransformer(String from, String to) {
		this.from = checkSystem(from);
		this.to = checkSystem(to);
	}

	private static String checkSystem(String name) {
		// Upper-casing lets "WGS84[DD.ddddd]" match the constant. A null name fails the check as
		// well.
		String system = name == null ? null : name.toUpperCase();
		if (!WGS84.equals(system) && !MRCV.equals(system)) {
			throw new IllegalArgumentException("Unknown coordinate system: " + name);
		}
		return system;
	}

	public Coordinate transformCoordinate(Coordinate c) {
		// Same as the three-argument form with both zones 0.
		return transformCoordinate(c, (short) 0, (short) 0);
	}

	/**
	 * The zone numbers are for zoned systems (0: the system's own); neither WGS84 nor MRCV has
	 * zones.
	 */
	public Coordinate transformCoordinate(Coordinate c, short fromZone, short toZone) {
		// The zone arguments and the input's z are ignored, and the result always has z 0.
		// Example: MRCV (0, 12000000) gives longitude 0 and latitude 0, and the reverse holds.
		// Northern latitudes give smaller y.
		double lon = c.getX();
		double lat = c.getY();
		if (MRCV.equals(from)) {
			lon = Math.toDegrees(c.getX() / EARTH_RADIUS);
			lat = Math.toDegrees(2 * Math.atan(Math.exp((MRCV_FALSE_NORTHING - c.getY()) / EARTH_RADIUS)) - Math.PI / 2);
		}
		if (MRCV.equals(to)) {
			return new Coordinate(EARTH_RADIUS * Math.toRadians(lon),
					MRCV_FALSE_NORTHING - EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)));
		}
		return new Coordinate(lon, lat);
	}
}
