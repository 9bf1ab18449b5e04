/*
 * Replacement server: the journey planner (EFA) at the base URLs of the app's two EfaConfigs
 * (CycleOnly http://www1.bike-portal.example/bikeUltra, CycleOnPT
 * https://www.routing-portal.example/rrp_android). It answers from the small data set in
 * stubs/server/data/journey: places.csv (what the stop finder knows), nodes.csv and edges.csv (a
 * cycle network with heights), timetable.csv (lines a bike may be taken along on) and fares.csv
 * (their fares by the stops a ride goes).
 * - XML_STOPFINDER_REQUEST: name_sf as text (every word in the place's "place name"; an empty or
 *   unknown text finds nothing) or, with type_sf=coord, "x:y:MRCV|WGS84[DD.ddddd]:" (the nearest
 *   place). Reply /efa/sf/p/{n,ty,ms,qal,ds,r/{id,stateless,pc,c}} (StopFinderResponseHandler).
 * - XML_TRIP_REQUEST2: the cheapest path over the network from origin over via to destination
 *   (Dijkstra): speed from the NVBWCyclePlannerCycleSpeed*Macro parameter, cost by route type
 *   (cycleOpt{Fast,Comfortable,Recommended}Macro or cycle_mode), climbs shunned with elevFac=0;
 *   with cycleOnPTMacro=true also cycling to a stop, the line, cycling on, when that arrives
 *   earlier. Reply: the trip XML TripResponseHandler reads (legs, coordinates, turn instructions,
 *   lengths, a note on the streets of a cycle leg without a cycle track, the elevation figures as
 *   trip attributes, the fares of each ride by a line as tcs/tc with the ride's leg index); the
 *   trips stay with the session it names.
 * - XML_TRIP_REQUEST2?command=ElevationProfile:ix: the statistics of that trip's heights (reply as
 *   ElevationRequestResponseHandler reads it); its image is a plain one-colour placeholder PNG.
 */
package replacement;

import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Loads the CSV data set once, on the first request, into an in-memory graph. Each Node holds its
 * Edges, and each Place and timetable stop is tied to the Node nearest to it. Stop-finder, trip
 * and elevation requests are then answered from this graph and from the Lines' stop lists and
 * minute offsets, not from a real timetable. A trip is a list of Legs: one or two cycled Legs, or
 * a cycled Leg, a ride and a cycled Leg. The trips of each request are kept under a new session
 * id, and only the last 50 sessions are kept, so an ElevationProfile request must name one of
 * those. handle is synchronized, so the lazy load, the session counter and the session map are
 * only touched by one request at a time.
 */
final class JourneyPlanner implements ReplacementServer.Endpoint {

    private static final double R = 6378137.0;
    private static final double CLIMB_SECONDS_PER_METRE = 4;
    private static final long BIKE_LOADING_MS = 2 * 60000L;

    static final class Node {
        String id;
        double x, y, h;
        final List<Edge> edges = new ArrayList<>();
    }

    static final class Edge {
        Node a, b;
        String street, kind;
        String[] attrs;

        Node other(Node n) {
            return n == a ? b : a;
        }
    }

    static final class Place {
        String id, type, name, place;
        double x, y;
        Node node;
    }

    static final class Line {
        String id, number, name;
        int mot, headway, first, last;
        final List<Place> stops = new ArrayList<>();
        final List<Integer> minutes = new ArrayList<>();
    }

    /** A point of a path with its height. */
    static final class Pt {
        final double x, y, h;

        Pt(double x, double y, double h) {
            this.x = x;
            this.y = y;
            this.h = h;
        }
    }

    /** One leg of a trip. */
    static final class Leg {
        int mot;
        Place from, to;
        long dep, arr;
        double length, seconds;
        final List<Pt> path = new ArrayList<>();
        final List<String> turns = new ArrayList<>();
        /** Metres cycled on each street without a cycle track (structure ROAD). */
        final Map<String, Double> withoutTrack = new LinkedHashMap<>();
        Line line;
        boolean reverse;
    }

    /** What the request asks of a cycle route. */
    static final class Profile {
        double speed = 16 / 3.6;
        String routeType = "";
        boolean avoidHills;
    }

    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private final List<Place> places = new ArrayList<>();
    private final List<Line> lines = new ArrayList<>();
    private final List<String[]> fares = new ArrayList<>();
    private final Map<String, List<List<Leg>>> sessions = new LinkedHashMap<String, List<List<Leg>>>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, List<List<Leg>>> eldest) {
            return size() > 50;
        }
    };
    private int sessionCounter;

    /** Both journey-planner base paths go to one planner, so a session is known at either. */
    static void register() {
        JourneyPlanner planner = new JourneyPlanner();
        ReplacementServer.route("www1.bike-portal.example", "/bikeUltra/", planner);
        ReplacementServer.route("www.routing-portal.example", "/rrp_android/", planner);
    }

    @Override
    public synchronized ReplacementServer.Reply handle(ReplacementServer.Request request) throws IOException {
        if (nodes.isEmpty()) {
            load();
        }
        String path = request.path;
        if (path.endsWith("/XML_STOPFINDER_REQUEST")) {
            return xml(stopFinder(request));
        }
        if (path.endsWith("/XML_TRIP_REQUEST2")) {
            if (request.param("command", "").startsWith("ElevationProfile:")) {
                return elevation(request);
            }
            return xml(trips(request));
        }
        if (path.endsWith("/elevation_profile.png") || path.endsWith("/elevation_axis.png")) {
            int w = Math.max(1, Math.min(4096, Integer.parseInt(request.param("w", "40"))));
            int h = Math.max(1, Math.min(1000, Integer.parseInt(request.param("h", "300"))));
            return RoutePortal.png(path.endsWith("axis.png") ? new Color(0xEEEEEE) : new Color(0x7CB342), w, h);
        }
        return new ReplacementServer.Reply(404, "text/plain", ("no such request: " + path).getBytes(StandardCharsets.UTF_8));
    }

    // ---- stop finder ----

    private String stopFinder(ReplacementServer.Request request) {
        String name = request.param("name_sf", "");
        StringBuilder xml = head().append("<sf>");
        if ("coord".equals(request.param("type_sf", ""))) {
            double[] c = coord(name);
            Place nearest = null;
            for (Place p : c == null ? new ArrayList<Place>() : places) {
                if (nearest == null || dist(p.x, p.y, c[0], c[1]) < dist(nearest.x, nearest.y, c[0], c[1])) {
                    nearest = p;
                }
            }
            if (nearest != null) {
                place(xml, nearest, 1000, Math.round(dist(nearest.x, nearest.y, c[0], c[1])));
            }
        } else {
            int max = Integer.parseInt(request.param("maxSizeHitList", "50"));
            for (Place p : search(name)) {
                if (max-- > 0) {
                    place(xml, p, quality(p, name), -1);
                }
            }
        }
        return xml.append("</sf></efa>").toString();
    }

    private void place(StringBuilder xml, Place p, int quality, long distance) {
        xml.append("<p><n>").append(esc(p.name)).append("</n><ty>").append(p.type).append("</ty>");
        for (Line line : lines) {
            if (line.stops.contains(p)) {
                xml.append("<ms>").append(line.mot).append("</ms>");
                break;
            }
        }
        xml.append("<qal>").append(quality).append("</qal>");
        if (distance >= 0) {
            xml.append("<ds>").append(distance).append("</ds>");
        }
        xml.append("<r><id>").append(esc(p.id)).append("</id><stateless>").append(esc(p.id)).append("</stateless><pc>")
                .append(esc(p.place)).append("</pc><c>").append(Math.round(p.x)).append(',').append(Math.round(p.y))
                .append("</c></r></p>");
    }

    /** Places whose "place name" holds every word of the text, best match first. */
    private List<Place> search(String text) {
        List<Place> found = new ArrayList<>();
        String[] words = text.trim().toLowerCase(Locale.GERMAN).split("[\\s,]+");
        if (text.trim().isEmpty()) {
            return found;
        }
        for (Place p : places) {
            String full = (p.place + " " + p.name).toLowerCase(Locale.GERMAN);
            boolean all = p.id.equalsIgnoreCase(text.trim());
            if (!all) {
                all = true;
                for (String w : words) {
                    // a character the request's encoding lost (U+FFFD) stands for any one character
                    String regex = Pattern.quote(w).replace("\uFFFD", "\\E.\\Q");
                    all &= Pattern.compile(regex).matcher(full).find();
                }
            }
            if (all) {
                found.add(p);
            }
        }
        found.sort((a, b) -> quality(b, text) - quality(a, text));
        return found;
    }

    private static int quality(Place p, String text) {
        String t = text.trim().toLowerCase(Locale.GERMAN);
        if (p.name.toLowerCase(Locale.GERMAN).equals(t) || (p.place + ", " + p.name).toLowerCase(Locale.GERMAN).equals(t)) {
            return 1000;
        }
        return Math.max(1, 900 - (p.place.length() + p.name.length() - t.length()) * 10);
    }

    /** "x:y:system:…" in MRCV or WGS84 degrees, as MRCV; null if it isn't one. */
    private static double[] coord(String value) {
        String[] f = value.split(":");
        try {
            double x = Double.parseDouble(f[0]), y = Double.parseDouble(f[1]);
            if (f.length > 2 && f[2].startsWith("WGS84")) {
                return new double[] { RoutePortal.mercatorX(x), RoutePortal.mercatorY(y) };
            }
            return new double[] { x, y };
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- trips ----

    private String trips(ReplacementServer.Request request) {
        Place origin = resolve(request, "origin");
        Place destination = resolve(request, "destination");
        Place via = request.params.containsKey("name_via") ? resolve(request, "via") : null;
        StringBuilder xml = head();
        if (origin == null || destination == null || (via == null && request.params.containsKey("name_via"))) {
            return xml.append("<ers><err><mod>trip</mod><co>-8000</co><tx>")
                    .append(origin == null ? "origin" : destination == null ? "destination" : "via")
                    .append(" unknown</tx></err></ers><ts/></efa>").toString();
        }
        Profile profile = profile(request);
        long time = time(request);
        boolean arrival = "arr".equals(request.param("itdTripDateTimeDepArr", "dep"));
        List<Leg> cycling = new ArrayList<>();
        cycling.add(cycle(origin, via != null ? via : destination, profile));
        if (via != null) {
            cycling.add(cycle(via, destination, profile));
        }
        timeCycling(cycling, time, arrival);
        List<List<Leg>> trips = new ArrayList<>();
        if ("true".equals(request.param("cycleOnPTMacro", "")) && via == null) {
            trips = withLines(origin, destination, profile, time, arrival,
                    Integer.parseInt(request.param("calcNumberOfTrips", "3")), cycling);
        }
        if (trips.isEmpty()) {
            trips.add(cycling);
        }
        String session = "JP" + (++sessionCounter);
        sessions.put(session, trips);
        xml.append("<pas><pa><n>sessionID</n><v>").append(session).append("</v></pa><pa><n>requestID</n><v>1</v></pa></pas><ts>");
        for (int i = 0; i < trips.size(); i++) {
            trip(xml, trips.get(i), i + 1, via != null);
        }
        return xml.append("</ts></efa>").toString();
    }

    private Place resolve(ReplacementServer.Request request, String prefix) {
        String value = request.param("name_" + prefix, "");
        if ("coord".equals(request.param("type_" + prefix, ""))) {
            double[] c = coord(value);
            if (c == null) {
                return null;
            }
            String[] f = value.split(":", 4);
            Place p = new Place();
            p.id = "";
            p.type = "coord";
            p.name = f.length > 3 ? f[3] : "";
            p.place = "";
            p.x = c[0];
            p.y = c[1];
            p.node = nearestNode(p.x, p.y);
            return p;
        }
        List<Place> found = search(value);
        return found.isEmpty() ? null : found.get(0);
    }

    private static Profile profile(ReplacementServer.Request request) {
        Profile p = new Profile();
        if (request.params.containsKey("NVBWCyclePlannerCycleSpeedSlowMacro")) {
            p.speed = 12 / 3.6;
        } else if (request.params.containsKey("NVBWCyclePlannerCycleSpeedFastMacro")) {
            p.speed = 20 / 3.6;
        }
        for (String type : new String[] { "cycleOptFastMacro", "cycleOptComfortableMacro", "cycleOptRecommendedMacro" }) {
            if ("true".equals(request.param(type, "")) || type.equals(request.param("cycle_mode", ""))) {
                p.routeType = type;
            }
        }
        p.avoidHills = "0".equals(request.param("elevFac", ""));
        return p;
    }

    private static long time(ReplacementServer.Request request) {
        try {
            return new SimpleDateFormat("yyyyMMddHHmm").parse(request.param("itdDate", "") + request.param("itdTime", "")).getTime();
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

    /** Travel time of a way in seconds: its length at the speed, plus time for the climb. */
    private static double seconds(double length, double climb, Profile p) {
        return length / p.speed + Math.max(0, climb) * CLIMB_SECONDS_PER_METRE;
    }

    private double cost(Edge e, Node from, Profile p) {
        Node to = e.other(from);
        double length = dist(from.x, from.y, to.x, to.y), climb = Math.max(0, to.h - from.h);
        double factor = 1;
        if ("cycleOptComfortableMacro".equals(p.routeType)) {
            factor = e.kind.equals("road") ? 1.5 : 1;
            climb *= 3;
        } else if ("cycleOptRecommendedMacro".equals(p.routeType)) {
            factor = e.kind.equals("route") ? 0.7 : e.kind.equals("cycleway") ? 0.85 : 1.3;
        }
        return seconds(length, 0, p) * factor + climb * (CLIMB_SECONDS_PER_METRE + (p.avoidHills ? 60 : 0));
    }

    /** The cheapest cycle route between two places, with its turn instructions. */
    private Leg cycle(Place from, Place to, Profile p) {
        Map<Node, Double> best = new HashMap<>();
        Map<Node, Edge> via = new HashMap<>();
        List<Node> open = new ArrayList<>();
        best.put(from.node, 0.0);
        open.add(from.node);
        while (!open.isEmpty()) {
            Node n = open.get(0);
            for (Node o : open) {
                if (best.get(o) < best.get(n)) {
                    n = o;
                }
            }
            open.remove(n);
            for (Edge e : n.edges) {
                Node o = e.other(n);
                double c = best.get(n) + cost(e, n, p);
                if (!best.containsKey(o) || c < best.get(o)) {
                    best.put(o, c);
                    via.put(o, e);
                    open.add(o);
                }
            }
        }
        List<Edge> route = new ArrayList<>();
        for (Node n = to.node; n != from.node; n = via.get(n).other(n)) {
            route.add(0, via.get(n));
        }
        Leg leg = new Leg();
        leg.mot = 107;
        leg.from = from;
        leg.to = to;
        leg.path.add(new Pt(from.x, from.y, from.node.h));
        Node at = from.node;
        add(leg, at.x, at.y, at.h, p);
        String previousKey = null;
        double sinceTurn = leg.length, bearing = Double.NaN;
        for (Edge e : route) {
            Node next = e.other(at);
            String key = e.street + String.join(";", e.attrs);
            if (!key.equals(previousKey)) {
                double b = Math.toDegrees(Math.atan2(at.y - next.y, next.x - at.x));
                double turn = Double.isNaN(bearing) ? 0 : ((b - bearing + 540) % 360) - 180;
                String action = turn > 30 ? "LEFT" : turn < -30 ? "RIGHT" : "STRAIGHT";
                leg.turns.add("<ti><ty>" + action + "</ty><n>" + esc(e.street) + "</n><c>" + Math.round(at.x) + "," + Math.round(at.y)
                        + "</c><ds>" + Math.round(sinceTurn) + "</ds><attrs>" + attr("TRACK_SURFACE", e.attrs[0])
                        + attr("BIKE_TRACK_STRUCTURE", e.attrs[1]) + attr("BIKE_ROUTE_ENVIRONMENT", e.attrs[2]) + "</attrs></ti>");
                previousKey = key;
                sinceTurn = 0;
            }
            double before = leg.length;
            add(leg, next.x, next.y, next.h, p);
            sinceTurn += leg.length - before;
            if (e.attrs[1].equals("ROAD")) {
                leg.withoutTrack.merge(e.street, leg.length - before, Double::sum);
            }
            bearing = Math.toDegrees(Math.atan2(at.y - next.y, next.x - at.x));
            at = next;
        }
        add(leg, to.x, to.y, to.node.h, p);
        return leg;
    }

    private static void add(Leg leg, double x, double y, double h, Profile p) {
        Pt last = leg.path.get(leg.path.size() - 1);
        if (last.x == x && last.y == y) {
            return;
        }
        double length = dist(last.x, last.y, x, y);
        leg.length += length;
        leg.seconds += seconds(length, h - last.h, p);
        leg.path.add(new Pt(x, y, h));
    }

    /** Puts the cycle legs one after the other, leaving at the time or arriving by it. */
    private static void timeCycling(List<Leg> legs, long time, boolean arrival) {
        double total = 0;
        for (Leg l : legs) {
            total += l.seconds;
        }
        long t = arrival ? time - Math.round(total * 1000) : time;
        for (Leg l : legs) {
            l.dep = t;
            t += Math.round(l.seconds * 1000);
            l.arr = t;
        }
    }

    /**
     * Cycling to a stop, a line, cycling on: the pair of stops that arrives first (departures) or
     * leaves last (arrivals), then that many runs of it; none if cycling all the way is as good.
     */
    private List<List<Leg>> withLines(Place origin, Place destination, Profile p, long time, boolean arrival, int count, List<Leg> cycling) {
        List<List<Leg>> trips = new ArrayList<>();
        List<Leg> best = null;
        for (Line line : lines) {
            for (int i = 0; i < line.stops.size(); i++) {
                for (int j = 0; j < line.stops.size(); j++) {
                    if (i != j) {
                        List<Leg> trip = withLine(origin, destination, p, line, i, j, time, arrival, 0);
                        if (trip != null && (best == null || (arrival ? dep(trip) > dep(best) : arr(trip) < arr(best)))) {
                            best = trip;
                        }
                    }
                }
            }
        }
        if (best == null || (arrival ? dep(best) <= dep(cycling) : arr(best) >= arr(cycling))) {
            return trips;
        }
        Leg ride = best.get(1);
        int i = ride.line.stops.indexOf(ride.from), j = ride.line.stops.indexOf(ride.to);
        for (int run = 0; run < count; run++) {
            List<Leg> trip = withLine(origin, destination, p, ride.line, i, j, time, arrival, arrival ? -run : run);
            if (trip != null) {
                trips.add(arrival ? 0 : trips.size(), trip);
            }
        }
        return trips;
    }

    private static long dep(List<Leg> trip) {
        return trip.get(0).dep;
    }

    private static long arr(List<Leg> trip) {
        return trip.get(trip.size() - 1).arr;
    }

    private List<Leg> withLine(Place origin, Place destination, Profile p, Line line, int i, int j, long time, boolean arrival, int shift) {
        Leg to = cycle(origin, line.stops.get(i), p);
        Leg from = cycle(line.stops.get(j), destination, p);
        boolean reverse = j < i;
        int total = line.minutes.get(line.minutes.size() - 1);
        int offI = reverse ? total - line.minutes.get(i) : line.minutes.get(i);
        int offJ = reverse ? total - line.minutes.get(j) : line.minutes.get(j);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        List<Long> runs = new ArrayList<>();
        for (int m = line.first; m <= line.last; m += line.headway) {
            runs.add(day.getTimeInMillis() + m * 60000L);
        }
        int pick = -1;
        for (int r = 0; r < runs.size(); r++) {
            if (!arrival && runs.get(r) + offI * 60000L >= time + Math.round(to.seconds * 1000) + BIKE_LOADING_MS && pick < 0) {
                pick = r;
            }
            if (arrival && runs.get(r) + offJ * 60000L + BIKE_LOADING_MS + Math.round(from.seconds * 1000) <= time) {
                pick = r;
            }
        }
        if (pick < 0 || pick + shift < 0 || pick + shift >= runs.size()) {
            return null;
        }
        long start = runs.get(pick + shift);
        Leg ride = new Leg();
        ride.mot = line.mot;
        ride.line = line;
        ride.reverse = reverse;
        ride.from = line.stops.get(i);
        ride.to = line.stops.get(j);
        ride.dep = start + offI * 60000L;
        ride.arr = start + offJ * 60000L;
        for (int k = i; ; k += reverse ? -1 : 1) {
            Place s = line.stops.get(k);
            if (!ride.path.isEmpty()) {
                Pt last = ride.path.get(ride.path.size() - 1);
                ride.length += dist(last.x, last.y, s.x, s.y);
            }
            ride.path.add(new Pt(s.x, s.y, s.node.h));
            if (k == j) {
                break;
            }
        }
        to.arr = ride.dep - BIKE_LOADING_MS;
        to.dep = to.arr - Math.round(to.seconds * 1000);
        from.dep = ride.arr + BIKE_LOADING_MS / 2;
        from.arr = from.dep + Math.round(from.seconds * 1000);
        List<Leg> trip = new ArrayList<>();
        trip.add(to);
        trip.add(ride);
        trip.add(from);
        return trip;
    }

    private void trip(StringBuilder xml, List<Leg> legs, int index, boolean hasVia) {
        List<Pt> heights = new ArrayList<>();
        double ptLength = 0;
        for (Leg l : legs) {
            heights.addAll(l.path);
            ptLength += l.mot == 107 ? 0 : l.length;
        }
        xml.append("<tp><ix>").append(index).append("</ix>");
        if (hasVia) {
            xml.append("<vis><vi>1</vi></vis>");
        }
        xml.append("<attrs>");
        for (Map.Entry<String, String> s : statistics(heights).entrySet()) {
            xml.append(attr(s.getKey(), s.getValue()));
        }
        // grams of CO2 for the kilometres by train: a cycled kilometre emits none
        xml.append(attr("TotalCO2Emission", String.valueOf(Math.round(ptLength / 1000 * 40)))).append("</attrs><ls>");
        for (Leg l : legs) {
            xml.append("<l><mot>").append(l.mot).append("</mot><d>").append(Math.round(l.length)).append("</d>");
            if (l.line != null) {
                Line line = l.line;
                Place end = line.stops.get(l.reverse ? 0 : line.stops.size() - 1);
                xml.append("<m><n>").append(esc(line.name)).append("</n><nu>").append(line.number).append("</nu><des>")
                        .append(esc(end.place + ", " + end.name)).append("</des><dv><br>").append(line.id, 0, 2).append("</br><li>")
                        .append(line.id.substring(2)).append("</li><dct>").append(l.reverse ? "R" : "H").append("</dct><ne>ddb</ne></dv></m>");
            }
            xml.append("<ps>");
            point(xml, l.from, l.dep);
            point(xml, l.to, l.arr);
            xml.append("</ps><pt>");
            for (Pt p : l.path) {
                xml.append(Math.round(p.x)).append(',').append(Math.round(p.y)).append(' ');
            }
            xml.append("</pt><tis>");
            for (String t : l.turns) {
                xml.append(t);
            }
            xml.append("</tis>");
            if (!l.withoutTrack.isEmpty()) {
                StringBuilder streets = new StringBuilder();
                for (Map.Entry<String, Double> s : l.withoutTrack.entrySet()) {
                    streets.append(streets.length() > 0 ? ", " : "").append(s.getKey()).append(" (").append(Math.round(s.getValue())).append(" m)");
                }
                xml.append("<ns><no><he>Ohne Radweg</he><tx>").append(esc("Im Straßenverkehr ohne Radweg: " + streets)).append("</tx></no></ns>");
            }
            xml.append("</l>");
        }
        xml.append("</ls><tcs>");
        for (int i = 0; i < legs.size(); i++) {
            fares(xml, legs.get(i), i);
        }
        xml.append("</tcs></tp>");
    }

    /** The fares of a ride by a line (leg index ix): for each ticket key its row for the stops it goes. */
    private void fares(StringBuilder xml, Leg leg, int ix) {
        if (leg.line == null) {
            return;
        }
        int stops = Math.abs(leg.line.stops.indexOf(leg.to) - leg.line.stops.indexOf(leg.from));
        Map<String, String[]> byKey = new LinkedHashMap<>();
        for (String[] f : fares) {
            if (f[0].equals(leg.line.id) && Integer.parseInt(f[2]) <= stops) {
                byKey.put(f[1], f);
            }
        }
        for (String[] f : byKey.values()) {
            xml.append("<tc><n>").append(f[1]).append("</n><fa>").append(f[3]).append("</fa><fc>").append(f[4])
                    .append("</fc><ix>").append(ix).append("</ix></tc>");
        }
    }

    private static void point(StringBuilder xml, Place p, long time) {
        xml.append("<p><n>").append(esc(p.name)).append("</n><pc>").append(esc(p.place)).append("</pc><ty>").append(p.type)
                .append("</ty><r>");
        if (!p.id.isEmpty()) {
            xml.append("<id>").append(esc(p.id)).append("</id>");
        }
        xml.append("<c>").append(Math.round(p.x)).append(',').append(Math.round(p.y)).append("</c></r><st><da>")
                .append(new SimpleDateFormat("yyyyMMdd").format(new Date(time))).append("</da><t>")
                .append(new SimpleDateFormat("HHmm").format(new Date(time))).append("</t></st></p>");
    }

    // ---- elevation profile ----

    private ReplacementServer.Reply elevation(ReplacementServer.Request request) {
        List<List<Leg>> trips = sessions.get(request.param("sessionID", ""));
        int index = Integer.parseInt(request.param("command", "").substring("ElevationProfile:".length()).trim());
        if (trips == null || index < 1 || index > trips.size()) {
            return new ReplacementServer.Reply(404, "text/plain", "no such trip in this session".getBytes(StandardCharsets.UTF_8));
        }
        List<Pt> heights = new ArrayList<>();
        for (Leg l : trips.get(index - 1)) {
            heights.addAll(l.path);
        }
        String base = request.path.substring(0, request.path.lastIndexOf('/'));
        StringBuilder xml = head().append("<ep><img>").append(base).append("/elevation_profile.png?w=")
                .append(request.param("imageWidth", "345")).append("&amp;h=").append(request.param("imageHeight", "300"))
                .append("</img><ax>").append(base).append("/elevation_axis.png?w=40&amp;h=").append(request.param("imageHeight", "300"))
                .append("</ax>");
        for (Map.Entry<String, String> s : statistics(heights).entrySet()) {
            xml.append('<').append(s.getKey()).append('>').append(s.getValue()).append("</").append(s.getKey()).append('>');
        }
        return xml(xml.append("</ep></efa>").toString());
    }

    /**
     * Length, heights at the ends, lowest and highest, metres up and down (tu, tdw), of them those
     * on slopes of 3 % and more (ti, td), and the steepest slope up and down in percent.
     */
    private static Map<String, String> statistics(List<Pt> points) {
        double length = 0, up = 0, down = 0, steepUp = 0, steepDown = 0, maxUp = 0, maxDown = 0;
        double min = points.get(0).h, max = points.get(0).h;
        for (int i = 1; i < points.size(); i++) {
            Pt a = points.get(i - 1), b = points.get(i);
            double d = dist(a.x, a.y, b.x, b.y), dh = b.h - a.h, slope = d > 0 ? dh / d * 100 : 0;
            length += d;
            up += Math.max(0, dh);
            down += Math.max(0, -dh);
            steepUp += slope >= 3 ? dh : 0;
            steepDown += slope <= -3 ? -dh : 0;
            maxUp = Math.max(maxUp, slope);
            maxDown = Math.max(maxDown, -slope);
            min = Math.min(min, b.h);
            max = Math.max(max, b.h);
        }
        Map<String, String> s = new LinkedHashMap<>();
        s.put("ln", String.valueOf(Math.round(length)));
        s.put("oh", String.valueOf(Math.round(points.get(0).h)));
        s.put("dh", String.valueOf(Math.round(points.get(points.size() - 1).h)));
        s.put("mih", String.valueOf(Math.round(min)));
        s.put("mah", String.valueOf(Math.round(max)));
        s.put("ti", String.valueOf(Math.round(steepUp)));
        s.put("td", String.valueOf(Math.round(steepDown)));
        s.put("tu", String.valueOf(Math.round(up)));
        s.put("tdw", String.valueOf(Math.round(down)));
        s.put("mip", String.valueOf(Math.round(maxUp * 10) / 10.0));
        s.put("mdp", String.valueOf(Math.round(maxDown * 10) / 10.0));
        return s;
    }

    // ---- data and helpers ----

    private void load() throws IOException {
        for (String[] f : rows("nodes.csv")) {
            Node n = new Node();
            n.id = f[0];
            n.x = Double.parseDouble(f[1]);
            n.y = Double.parseDouble(f[2]);
            n.h = Double.parseDouble(f[3]);
            nodes.put(n.id, n);
        }
        for (String[] f : rows("edges.csv")) {
            Edge e = new Edge();
            e.a = nodes.get(f[0]);
            e.b = nodes.get(f[1]);
            e.street = f[2];
            e.kind = f[3];
            e.attrs = new String[] { f[4], f[5], f[6] };
            e.a.edges.add(e);
            e.b.edges.add(e);
        }
        for (String[] f : rows("places.csv")) {
            Place p = new Place();
            p.id = f[0];
            p.type = f[1];
            p.name = f[2];
            p.place = f[3];
            p.x = Double.parseDouble(f[4]);
            p.y = Double.parseDouble(f[5]);
            p.node = nearestNode(p.x, p.y);
            places.add(p);
        }
        for (String[] f : rows("timetable.csv")) {
            Line line = new Line();
            line.id = f[0];
            line.number = f[1];
            line.name = f[2];
            line.mot = Integer.parseInt(f[3]);
            line.headway = Integer.parseInt(f[4]);
            line.first = Integer.parseInt(f[5].substring(0, 2)) * 60 + Integer.parseInt(f[5].substring(2));
            line.last = Integer.parseInt(f[6].substring(0, 2)) * 60 + Integer.parseInt(f[6].substring(2));
            for (String stop : f[7].split(" ")) {
                String[] s = stop.split(":");
                line.stops.add(search(s[0]).get(0));
                line.minutes.add(Integer.parseInt(s[1]));
            }
            lines.add(line);
        }
        fares.addAll(rows("fares.csv"));
    }

    private static List<String[]> rows(String file) throws IOException {
        return RoutePortal.rows("journey/" + file);
    }

    private Node nearestNode(double x, double y) {
        Node nearest = null;
        for (Node n : nodes.values()) {
            if (nearest == null || dist(n.x, n.y, x, y) < dist(nearest.x, nearest.y, x, y)) {
                nearest = n;
            }
        }
        return nearest;
    }

    /** Distance in metres on the ground between two MRCV points. */
    static double dist(double x1, double y1, double x2, double y2) {
        double lat1 = lat(y1), lat2 = lat(y2), dLon = (x2 - x1) / R;
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * R * Math.asin(Math.sqrt(a));
    }

    private static double lat(double y) {
        return 2 * Math.atan(Math.exp((12000000.0 - y) / R)) - Math.PI / 2;
    }

    private static String attr(String name, String value) {
        return "<attr><n>" + name + "</n><v>" + esc(value) + "</v></attr>";
    }

    private static StringBuilder head() {
        return new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<efa><now>")
                .append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date())).append("</now>");
    }

    private static ReplacementServer.Reply xml(String xml) {
        return new ReplacementServer.Reply(200, "text/xml; charset=ISO-8859-1", xml.getBytes(StandardCharsets.ISO_8859_1));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
