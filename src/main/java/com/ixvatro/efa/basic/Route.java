package com.ixvatro.efa.basic;

import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.util.Log;

import com.ixvatro.efa.util.MathHelper;
import com.ixvatro.efa.util.TwoReturnValues;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Route implements Serializable {

	public static String DEFAULT_MAP_TYPE = "WGS84[DD.ddddd]";

	private final int color = 0x444444;
	private List<RoutePoint> points = new ArrayList<RoutePoint>();
	private double deltaAngle = 0;
	private String mapName = "";

	public Route() {

	}

	public Route(String mapName) {
		this.mapName = mapName;
	}

	public static int distanceTo(float x1, float y1, float x2, float y2) {
		double dist_x = x1 - x2;
		double dist_y = y1 - y2;
		int dist = (int) Math.sqrt(dist_x * dist_x + dist_y * dist_y);
		return dist;
	}

	public static void parseRoute(Route route, String innerText, int skipNthPoint) {
		final long begin = System.currentTimeMillis();

		if (innerText != null) {

			final String[] coords = innerText.trim().split(" ");
			final Pattern splitRegex = Pattern.compile(",");

			if (skipNthPoint == 0) {
				skipNthPoint = 1;
			}
			// Steps through the space-separated pairs, keeping every skipNthPoint-th one. Example:
			// 10 pairs with skipNthPoint 3 keeps indices 0, 3, 6, 9. A zero step is turned into 1
			// above so the loop always advances.
			for (int i = 0; i < coords.length; i += skipNthPoint) {
				if (i >= coords.length) {
					return;
				}

				final String coord = coords[i];
				final String[] values = splitRegex.split(coord);
				if (values.length >= 2) {
					try {
						final float x = Float.parseFloat(values[0]);
						final float y = Float.parseFloat(values[1]);
						// Pairs equal to -1 in either axis, or exactly (0,0), are dropped before
						// adding. addPoint also drops a pair identical to the previous one.
						if (x != -1 && y != -1 && !(x == 0 && y == 0)) {
							route.addPoint(x, y);
						}
					}
					catch (final Exception e) {
						Log.e("Route", "Route path's coordinate pair not wellformed: " + coord);
					}
				}
			}
			Log.i("Route", "Route with " + route.getNumRoutePoints() + " coordinates parsed in " + (System.currentTimeMillis() - begin) + "ms. skippedNthPoint: "
					+ skipNthPoint);

		}
	}

	public static void parseRoute(Route route, String innerText, int skipNthPoint, ArrayList<TurnInstruction> turnInstructions) {
		Route.parseRoute(route, innerText, skipNthPoint);
		Route.updateRouteLevelsUsingTurnInstructions(route, turnInstructions);

	}

	public static void updateRouteLevelsUsingTurnInstructions(Route route, ArrayList<TurnInstruction> turnInstructions) {
		int level = 0;
		if (route != null && route.points != null && route.points.size() > 0) {
			level = route.getPoint(0).level;
		}

		int ix = 0;
		// Each instruction's search resumes at the index where the previous instruction matched.
		// Points passed over on the way take the last known level, so levels propagate forward
		// along the route. A null turnInstructions list throws here.
		for (final TurnInstruction ti : turnInstructions) {
			for (int i = ix; i < route.getNumRoutePoints(); i++) {
				final RoutePoint rp = route.getPoint(i);
				// distanceTo truncates to int, so "< 0.1" only holds for an exact 0, meaning the
				// instruction must lie within under one unit of the point.
				if (Route.distanceTo(ti.getX(), ti.getY(), (float) rp.x, (float) rp.y) < 0.1) {
					level = ti.getLevel();
					rp.level = (short) level;
					ix = i;
					break;
				}
				else {
					rp.level = (short) level;
				}
			}
		}
	}

	public static void updateRouteLevelsUsingPassedStops(Route route, ArrayList<Odv> passedStops) {
		int level = 0;
		if (passedStops != null && passedStops.size() > 0) {
			level = passedStops.get(0).getLevel();
		}

		int ix = 0;
		for (final Odv stop : passedStops) {
			for (int i = ix; i < route.getNumRoutePoints(); i++) {
				final RoutePoint rp = route.getPoint(i);
				// A stop matches points within less than 15 units. The point just before the match
				// gets the stop's level too, so the segment leading into the stop shares it.
				if (Route.distanceTo((float) stop.getCoordX(), (float) stop.getCoordY(), (float) rp.x, (float) rp.y) < 15) {
					level = stop.getLevel();
					rp.level = (short) level;
					if (i - 1 >= 0) {
						route.getPoint(i - 1).level = (short) level;
					}
					ix = i;
					break;
				}
				else {
					rp.level = (short) level;
				}
			}
		}
	}

	public void addPoint(double x, double y) {
		addPoint(new RoutePoint(x, y));
	}

	public void addPoint(double x, double y, short level) {
		addPoint(new RoutePoint(x, y, level));
	}

	public void addPoint(RoutePoint point) {
		if (points.size() > 0) {
			final RoutePoint last = points.get(points.size() - 1);
			// Only a point that differs from the last one is kept. This guarantees neighbouring
			// points are never equal, so the turn-angle sum below never sees a zero-length vector.
			if (last.x != point.x || last.y != point.y) {
				points.add(point);

				// Once at least three points exist, the turn at the middle point is added to
				// deltaAngle. Points added through addPoints or setPoints bypass both the
				// duplicate check and this sum.
				if (points.size() > 2) {
					final RoutePoint older = points.get(points.size() - 3);
					final RoutePoint middle = points.get(points.size() - 2);
					final RoutePoint newest = points.get(points.size() - 1);

					final double dx1 = middle.x - older.x;
					final double dy1 = middle.y - older.y;
					final double dx2 = newest.x - middle.x;
					final double dy2 = newest.y - middle.y;

					final double angle = MathHelper.getAngleBetweenVectors(dx1, dy1, dx2, dy2);
					deltaAngle += angle;
				}

			}
		}
		else {
			points.add(point);
		}
	}

	public void addPoints(ArrayList<RoutePoint> points) {
		this.points.addAll(points);
	}

	/**
	 * The copy re-runs addPoint, so deltaAngle is rebuilt from the points. mapName is not carried
	 * over, and the copy uses the default empty name.
	 */
	public Route copy() {
		final Route r = new Route();
		for (final RoutePoint rp : points) {
			r.addPoint(rp.copy());
		}
		return r;
	}

	public double estimateLength() {

		double length = 0;

		// MRCV coordinates are converted to WGS84 degrees, and each pair is measured with
		// Location.distanceTo, which gives metres. Any other map name sums plain Euclidean
		// distances in that map's own units.
		if (mapName.equals("MRCV")) {
			final CoordinateTransformer trans = new CoordinateTransformer("MRCV", "WGS84[DD.ddddd]");
			Coordinate inputCoord1 = new Coordinate(-1.0, -1.0);
			Coordinate inputCoord2 = new Coordinate(-1.0, -1.0);
			Location loc1 = new Location("");
			Location loc2 = new Location("");

			Coordinate outputCoord1;
			Coordinate outputCoord2;

			for (int i = 0; i < points.size() - 1; i++) {
				inputCoord1.setX(points.get(i).getX());
				inputCoord1.setY(points.get(i).getY());
				outputCoord1 = trans.transformCoordinate(inputCoord1);

				inputCoord2.setX(points.get(i + 1).getX());
				inputCoord2.setY(points.get(i + 1).getY());
				outputCoord2 = trans.transformCoordinate(inputCoord2);

				loc1.setLatitude(outputCoord1.getY());
				loc1.setLongitude(outputCoord1.getX());

				loc2.setLatitude(outputCoord2.getY());
				loc2.setLongitude(outputCoord2.getX());

				length += loc1.distanceTo(loc2);
			}

		}
		else {
			for (int i = 0; i < points.size() - 1; i++) {
				RoutePoint p1 = points.get(i);
				RoutePoint p2 = points.get(i + 1);

				length += Math.hypot(p1.x - p2.x, p1.y - p2.y);
			}

		}
		return length;
	}

	public double estimateLengthBetween(Odv point1, Odv point2) {

		double length = 0;

		final RoutePoint firstRoutePoint = MathHelper.getClosestUpcomingPointOnRoute(point1, this);
		final RoutePoint lastRoutePoint = MathHelper.getClosestPassedPointOnRoute(point2, this);

		if (firstRoutePoint != null && lastRoutePoint != null) {

			final int indexOfFirstRoutePoint = indexOf(firstRoutePoint);
			final int indexOfLastRoutePoint = indexOf(lastRoutePoint);

			// The upcoming match for point1 lies after the passed match for point2, so route order
			// cannot be used and the straight distance is returned instead.
			if (indexOfFirstRoutePoint > indexOfLastRoutePoint) {
				// routeMarks are in wrong sequence => return estimate of direct distance.
				length += point1.distanceTo(point2);
			}
			else {
				length += point1.distanceTo(new Odv(firstRoutePoint.getX(), firstRoutePoint.getY()));
				length += point2.distanceTo(new Odv(lastRoutePoint.getX(), lastRoutePoint.getY()));

				if (indexOfLastRoutePoint - indexOfFirstRoutePoint != 0) { // => routeMarks are not on two neighbours of same route segment.
					Odv current;
					Odv next;
					for (int i = indexOfFirstRoutePoint; i < indexOfLastRoutePoint; i++) {
						current = new Odv(getPoint(i).x, getPoint(i).y);
						next = new Odv(getPoint(i + 1).x, getPoint(i + 1).y);
						length += current.distanceTo(next);
					}
				}
			}
		}
		return length;
	}

	public double estimateLengthToIndex(Odv point, int index) {
		double length = 0;

		if (index < getNumRoutePoints()) {

			RoutePoint startRoutePoint = MathHelper.getClosestUpcomingPointOnRoute(point, this);
			length += point.distanceToDecimal(new Odv(startRoutePoint.getX(), startRoutePoint.getY()));

			Odv current;
			Odv next;

			// The walk starts at the closest upcoming point and sums the segments up to index. If
			// that point is already past index, only the leg from point to it counts.
			for (int i = getPoints().indexOf(startRoutePoint); i < index; i++) {
				current = new Odv(getPoint(i).x, getPoint(i).y);
				next = new Odv(getPoint(i + 1).x, getPoint(i + 1).y);
				length += current.distanceToDecimal(next);
			}
		}

		return length;

	}

	public Rect getBoundingBox() {
		double minX = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;

		for (final RoutePoint rp : getPoints()) {
			minX = Math.min(minX, rp.x);
			maxX = Math.max(maxX, rp.x);
			minY = Math.min(minY, rp.y);
			maxY = Math.max(maxY, rp.y);
		}

		// Rect takes (left, top, right, bottom); maxY is passed as top and minY as bottom, so the
		// Rect follows a y-up frame where top >= bottom. With no points the Double.MAX_VALUE
		// extremes are cast to int and saturate to Integer.MAX_VALUE / MIN_VALUE.
		return new Rect((int) minX, (int) maxY, (int) maxX, (int) minY);
	}

	public RoutePoint getClosestPointTo(float x, float y) {

		float dist;
		float closestDist = Float.MAX_VALUE;
		RoutePoint closest = null;

		for (int i = 0; i < getNumRoutePoints(); i++) {
			final RoutePoint rp = getPoint(i);
			dist = distanceTo(x, y, (float) rp.x, (float) rp.y);
			if (dist < closestDist) {
				closest = rp;
				closestDist = dist;
			}
		}
		return closest;
	}

	/**
	 * Worst case O(n) with n = number of route points; for a much better solution use a k-d-tree approach.
	 * 
	 * @return the smallest distance between the given point and any segment of the route.
	 */
	public double getDistanceTo(double x, double y) {

		double d;
		double dist = Double.MAX_VALUE;

		for (int i = 0; i < getNumRoutePoints() - 1; i++) {
			RoutePoint p1 = points.get(i);
			RoutePoint p2 = points.get(i + 1);
			// vector from p1 to point
			PointF v = new PointF((float) (x - p1.x), (float) (y - p1.y));
			// vector from p1 to p2
			PointF v12 = new PointF((float) (p2.x - p1.x), (float) (p2.y - p1.y));
			// length of v12 (distance between p1 and p2)
			double segmentLength = p1.distanceTo(p2.x, p2.y);

			// Zero-length segments are skipped to avoid dividing by zero. A route with fewer than
			// two points returns Double.MAX_VALUE.
			if (segmentLength != 0) {

				// normalized vector from p1 to p2
				v12.x /= segmentLength;
				v12.y /= segmentLength;

				// t is the projection of v onto the unit direction, in the same units as
				// segmentLength. It is clamped to the nearer endpoint when it falls outside [0,
				// segmentLength].
				float t = v.x * v12.x + v.y * v12.y;
				if (t < 0) {
					d = p1.distanceTo(x, y);
				}
				else if (t > segmentLength) {
					d = p2.distanceTo(x, y);
				}
				else {
					// vector from p1 to foot of perpendicular
					v12.x *= t;
					v12.y *= t;

					RoutePoint closest = new RoutePoint(p1.x + v12.x, p1.y + v12.y);
					d = closest.distanceTo(x, y); // distance between point and
													// its closest point on
													// current line segment.
				}

				if (d < dist) {
					dist = d;
				}
			}
		}

		return dist;
	}

	/**
	 * Only the vertices are checked, not the segments, so this can be larger than getDistanceTo.
	 * It returns Double.MAX_VALUE for an empty route.
	 */
	public double getEstimatedDistanceTo(double x, double y) {

		double d;
		double dist = Double.MAX_VALUE;

		for (RoutePoint rp : points) {
			d = Math.abs(rp.getX() - x);
			double dy = Math.abs(rp.getY() - y);
			d = Math.sqrt(d * d + dy * dy);
			if (d < dist) {
				dist = d;
			}
		}

		return dist;
	}

	public int getNumRoutePoints() {
		return points.size();
	}

	public RoutePoint getPoint(int index) {
		return points.get(index);
	}

	public ArrayList<Odv> getRouteMarks(double interval) {
		ArrayList<Odv> routeMarks = new ArrayList<Odv>();

		// Marks are only produced when the route is longer than one interval. A zero interval
		// would never advance and is excluded.
		if (getRouteLength() > interval && interval != 0) {

			Odv lastRouteMark = new Odv(getPoint(0).getX(), getPoint(0).getY());
			lastRouteMark.setMapName(this.mapName);
			Odv routeMark;
			RoutePoint rp;
			RoutePoint prev;
			double dx;
			double dy;
			double thisDist;
			double dist;
			double remainingDist;
			for (int i = 0; i < getPoints().size(); i++) {
				if (i != 0) {
					// Measures the path from the last mark to point i. When it first reaches the
					// interval, the new mark is placed on segment (i-1, i) by backing off the
					// overshoot. Example: a segment of 10 with an overshoot of 4 puts the mark 6
					// along the segment from prev.
					dist = estimateLengthToIndex(lastRouteMark, i);
					if (dist >= interval) {
						rp = getPoint(i);
						prev = getPoint(i - 1);
						thisDist = prev.distanceTo(rp.x, rp.y);
						if (thisDist != 0) { // to avoid NaN values caused by dividing through
												// zero.
							remainingDist = dist - interval;
							dx = ((rp.x - prev.x) / thisDist) * (thisDist - remainingDist);
							dy = ((rp.y - prev.y) / thisDist) * (thisDist - remainingDist);

							routeMark = new Odv(prev.x + dx, prev.y + dy);
							routeMark.setMapName(this.mapName);
							routeMarks.add(routeMark);
							lastRouteMark = routeMark;
						}
					}
				}

			}
		}

		return routeMarks;
	}

	/**
	 * Searches for a point that is at definite percentage between two other points on the route according to the route length between these. 0.0f <= <code>percentage</code> <=
	 * 1.0f. Also searches for the orientation of the route at the calculated point.
	 * <p>
	 * Example Usage:<br>
	 * TwoReturnValues<Odv, Float> odvAndOrientation = route.getRoutePointBetween(p3, p4, 0.5f);
	 * <p>
	 * For percentage = 0.5f it searches for the point that is at 50% of the route's length between p3 and p4.
	 * 
	 * @param rp1
	 * @param rp2
	 * @param percentage
	 * @return the Odv of the requested point and the orientation of the route at that point in degrees: Odv = odvAndOrientation.firstValue, orientation = odvAndOrientation.secondValue.
	 */
	public TwoReturnValues<Odv, Float> getRoutePointBetween(RoutePoint rp1, RoutePoint rp2, float percentage) {
		RoutePoint rp;
		RoutePoint prev;

		boolean firstPointReached = false;

		double totalDistance = 0; // length of route between rp1 and rp2
		double dist;

		// first loop to calculate route length between rp1 and rp2
		for (int i = 0; i < getNumRoutePoints(); i++) {

			rp = getPoint(i);

			if (firstPointReached) {
				prev = getPoint(i - 1);
				totalDistance += prev.distanceTo(rp.x, rp.y);
			}
			// The end check comes before the start check. If rp1 == rp2 the loop stops before
			// summing anything, and the total stays 0.
			if (rp2 == rp) {
				break; // stop loop, if end point is reached...
			}
			if (rp1 == rp) {
				firstPointReached = true; // ...and start addition to dist when start point is reached.
			}

		}

		firstPointReached = false;
		dist = 0;
		double thisDist;
		double remainingDist;

		// Points are matched by identity (==), not by coordinates, so rp1 and rp2 must be
		// instances held in this route. If rp2 comes before rp1, the sum runs to the end of the
		// route.
		double targetDist = totalDistance * percentage;
		double dx; // dx to start reference point of Odv for calculation
		double dy; // dy - " -

		// second loop to recalculate route length between rp1 and rp2 and stop loop, when wanted
		// percentage is reached.
		for (int i = 0; i < getNumRoutePoints(); i++) {

			rp = getPoint(i);

			if (firstPointReached) {
				prev = getPoint(i - 1);
				thisDist = prev.distanceTo(rp.x, rp.y);
				// The target falls inside this segment, so interpolate remainingDist along it.
				// null is returned when the target is never passed, for instance when the
				// percentage is 1.0 exactly or rp1 is not on the route.
				if (dist + thisDist > targetDist) { // at last segment
					remainingDist = targetDist - dist;
					dx = (rp.x - prev.x) / thisDist * remainingDist;
					dy = (rp.y - prev.y) / thisDist * remainingDist;
					TwoReturnValues<Odv, Float> values = new TwoReturnValues<Odv, Float>();
					values.firstValue = new Odv(prev.x + dx, prev.y + dy);
					// calculate orientation in degree:
					values.secondValue = (float) (MathHelper.getAngleBetweenVectors(dx, dy, 0, -1) * 180 / Math.PI);
					return values;

				}
				dist += prev.distanceTo(rp.x, rp.y);
			}
			if (rp1 == rp) {
				firstPointReached = true;
			}

		}

		return null;

	}

	public List<RoutePoint> getPoints() {
		return points;
	}

	public float getRouteLength() {
		float l = 0;
		RoutePoint rp1, rp2;
		for (int i = 0; i < points.size() - 1; i++) {
			rp1 = points.get(i);
			rp2 = points.get(i + 1);
			l += rp1.distanceTo(rp2.x, rp2.y);
		}

		return l;
	}

	public int indexOf(RoutePoint rp) {
		return points.indexOf(rp);
	}

	/**
	 * 
	 * @return true if route is winding clockwise, false otherwise.
	 */
	public boolean isClockwiseWinding() {

		double area = 0.0;

		// The shoelace sum covers every segment and closes the polygon from the last point
		// back to the first. A positive area is reported as clockwise.
		for (int i = 0; i < getNumRoutePoints(); i++) {
			area += getPoint(i).getX() * getPoint((i + 1) % getNumRoutePoints()).getY() - getPoint((i + 1) % getNumRoutePoints()).getX() * getPoint(i).getY();
		}

		area = area / 2;
		if (area > 0) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * @return true if the turning direction changes along the route, false otherwise.
	 */
	public boolean isConcavePolygon() {

		boolean concave = false;
		double lastAngle = 0;
		RoutePoint older, middle, newest;
		double ux, uy; // vector "u" from older to middle point
		double vx, vy; // vector "v" from middle to newest point
		double angle; // orientation of v regarding u
		for (int i = 1; i < getPoints().size() - 1; i++) {
			older = getPoints().get(i - 1);
			middle = getPoints().get(i);
			newest = getPoints().get(i + 1);
			ux = middle.x - older.x;
			uy = middle.y - older.y;
			vx = newest.x - middle.x;
			vy = newest.y - middle.y;
			angle = MathHelper.getAngleBetweenVectors(ux, uy, vx, vy);

			// A sign change in turn direction between consecutive turns marks the route as
			// concave. Straight runs (angle 0) do not reset lastAngle's sign, because 0 is still
			// stored and compared next time.
			if ((angle < 0 && lastAngle > 0) || (angle > 0 && lastAngle < 0)) {
				concave = true;
				break;
			}

			lastAngle = angle;
		}
		return concave;
	}

	public void setPoints(List<RoutePoint> points) {
		this.points = points;
	}

	public void translate(double deltaX, double deltaY) {
		for (RoutePoint rp : getPoints()) {
			rp.x += deltaX;
			rp.y += deltaY;
		}
	}
}
