/*
 * Replacement server, dataportal: the travel information of the ticketing library (route search,
 * place input, departure monitor), computed over the small network and timetable in
 * stubs/server/data/travelinfo: stops.csv (id;place;name;lat;lon) and lines.csv (line;vehicle
 * code;vehicle text;first;last;headway minutes;stop:minute,...); every line also runs backwards.
 * Processes: generic.AuskunftProzess (place suggestions, connections), generic.ResolvePointProzess,
 * generic.HaltestellenMonitorProzess (departures from the requested time on). The timetable knows
 * no delays: the expected time (datumZeit) that comes with each stop is the planned one.
 */
package replacement;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class TravelInfo {

    static final class Stop {
        final String id, place, name;
        final double lat, lon;

        Stop(String[] f) {
            id = f[0];
            place = f[1];
            name = f[2];
            lat = Double.parseDouble(f[3]);
            lon = Double.parseDouble(f[4]);
        }

        String full() {
            return place + " " + name;
        }
    }

    /** One ride of a trip from one stop to the next. */
    static final class Hop {
        final Trip trip;
        final int index;
        final Stop from, to;
        final LocalDateTime dep, arr;

        Hop(Trip trip, int index, Stop from, Stop to, LocalDateTime dep, LocalDateTime arr) {
            this.trip = trip;
            this.index = index;
            this.from = from;
            this.to = to;
            this.dep = dep;
            this.arr = arr;
        }
    }

    static final class Trip {
        final String line, code, text, direction;

        Trip(String line, String code, String text, String direction) {
            this.line = line;
            this.code = code;
            this.text = text;
            this.direction = direction;
        }
    }

    private static final DateTimeFormatter XML_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter REQ_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    private static final int CONNECTIONS = 4;
    private static final int DEPARTURES = 8;

    private final Map<String, Stop> stops = new LinkedHashMap<>();
    private final List<String[]> lines = new ArrayList<>();

    TravelInfo(File dir) throws IOException {
        for (String row : rows(new File(dir, "stops.csv"))) {
            Stop s = new Stop(row.split(";"));
            stops.put(s.id, s);
        }
        for (String row : rows(new File(dir, "lines.csv"))) {
            lines.add(row.split(";"));
        }
    }

    static void register() {
        TravelInfo info;
        try {
            info = new TravelInfo(new File(ReplacementServer.dataDir(), "travelinfo"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Dataportal.process("generic.AuskunftProzess", call -> info.auskunft(fields(call.data)));
        Dataportal.process("generic.HaltestellenMonitorProzess", call -> info.monitor(fields(call.data)));
        Dataportal.process("generic.ResolvePointProzess", call -> info.resolvePoint(fields(call.data)));
    }

    private static List<String> rows(File f) throws IOException {
        List<String> out = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) out.add(line.trim());
        }
        return out;
    }

    // ---- the processes; data is the <data> content of the request, the answer the payload

    /** AuskunftProzess: suggestions for the "from" input, or the connections between two places. */
    String auskunft(Map<String, String> q) throws Dataportal.Fault {
        List<Stop> from = find(q, "Von");
        boolean bothGiven = (q.containsKey("ortNach") || q.containsKey("ortHstNach")) && !isDummy(q);
        StringBuilder sb = new StringBuilder("<auskunftProzessResponse>");
        sb.append(el("kvpid", q.getOrDefault("orgId", "0")));
        if (!bothGiven) {
            if (from.isEmpty()) throw new Dataportal.Fault(1, "Keine Orte gefunden");
            return sb.append("<start>").append(places(from)).append("</start>").append("</auskunftProzessResponse>").toString();
        }
        List<Stop> to = find(q, "Nach");
        if (from.size() != 1 || to.size() != 1) throw new Dataportal.Fault(1, "Start oder Ziel nicht eindeutig");
        LocalDateTime when = requestTime(q);
        boolean arrival = "true".equals(q.get("isArrival"));
        String context = q.get("kontext");
        if (context != null && context.length() > 2) {
            // the context of a shown connection: the page right before or after it
            arrival = false;
            LocalDateTime at = LocalDateTime.parse(context.substring(2), XML_TIME);
            when = context.startsWith("S:") ? at.plusMinutes(1) : at.minusHours(2);
        }
        List<List<Hop>> found = connections(from.get(0), to.get(0), when, arrival,
                context != null && context.startsWith("F:") ? LocalDateTime.parse(context.substring(2), XML_TIME) : null);
        if (found.isEmpty()) throw new Dataportal.Fault(1, "Keine Verbindung gefunden");
        sb.append(el("ortVon", from.get(0).place)).append(el("hstVon", from.get(0).name));
        sb.append(el("ortNach", to.get(0).place)).append(el("hstNach", to.get(0).name));
        sb.append("<verbindungen>");
        for (List<Hop> c : found) sb.append(connection(c));
        return sb.append("</verbindungen></auskunftProzessResponse>").toString();
    }

    /** HaltestellenMonitorProzess: the next departures at a stop from the requested time on. */
    String monitor(Map<String, String> q) throws Dataportal.Fault {
        List<Stop> from = find(q, "Von");
        StringBuilder sb = new StringBuilder("<hstmonProzessResponse><abfahrtsmonitor>");
        if (from.size() != 1) {
            if (from.isEmpty()) throw new Dataportal.Fault(1, "Haltestelle nicht gefunden");
            return sb.append("<start>").append(places(from)).append("</start>").append("</abfahrtsmonitor></hstmonProzessResponse>").toString();
        }
        LocalDateTime when = requestTime(q);
        List<Hop> deps = new ArrayList<>();
        for (Hop h : hops(when.toLocalDate())) {
            if (h.from == from.get(0) && !h.dep.isBefore(when)) deps.add(h);
        }
        deps.sort((a, b) -> a.dep.compareTo(b.dep));
        for (Hop h : deps.subList(0, Math.min(DEPARTURES, deps.size()))) {
            sb.append("<abfahrt>").append(vehicleFields(h.trip)).append(el("datumZeit", h.dep.format(XML_TIME)))
                    .append(el("datumZeitSoll", h.dep.format(XML_TIME))).append("</abfahrt>");
        }
        return sb.append("</abfahrtsmonitor></hstmonProzessResponse>").toString();
    }

    /** ResolvePointProzess: the stops that a typed point (place, name) or coordinate stands for. */
    String resolvePoint(Map<String, String> q) {
        String f1 = q.getOrDefault("field1", ""), f2 = q.getOrDefault("field2", "");
        List<Stop> found = new ArrayList<>();
        if (f1.matches("-?[0-9.]+") && f2.matches("-?[0-9.]+")) {
            found.add(nearest(Double.parseDouble(f2), Double.parseDouble(f1)));
        } else {
            found = match((f1 + " " + f2).trim());
        }
        StringBuilder sb = new StringBuilder("<resolvePointResponse>");
        for (Stop s : found) {
            sb.append("<point type=\"4\">").append(el("field1", s.place)).append(el("field2", s.name)).append(el("id", s.id))
                    .append(el("referenceId", s.id)).append("<loc><gps>").append(el("lat", String.valueOf(s.lat)))
                    .append(el("long", String.valueOf(s.lon))).append(el("alt", "0")).append("</gps></loc></point>");
        }
        return sb.append("</resolvePointResponse>").toString();
    }

    // ---- places

    private static boolean isDummy(Map<String, String> q) {
        return "dummy".equals(q.get("ortNach")) || "dummy".equals(q.get("ortHstNach"));
    }

    /** The stops that a side ("Von"/"Nach") of the request names: by id, coordinate or text. */
    private List<Stop> find(Map<String, String> q, String side) throws Dataportal.Fault {
        String id = q.get("id" + side);
        if (id != null && stops.containsKey(id)) return List.of(stops.get(id));
        String full = q.get("ortHst" + side);
        String place = decode(q.getOrDefault("ort" + side, ""));
        String name = decode(q.getOrDefault("hst" + side, ""));
        if (full == null && place.contains("#")) {
            String[] c = place.split("#");
            return List.of(nearest(Double.parseDouble(c[1]), Double.parseDouble(c[0])));
        }
        String text = full != null ? full : place.equals(name) ? place : (place + " " + name);
        return match(text.trim());
    }

    /** Exact full name first, then all stops whose place or name contains each word of the text. */
    private List<Stop> match(String text) {
        List<Stop> out = new ArrayList<>();
        if (text.isEmpty()) return out;
        for (Stop s : stops.values()) {
            if (s.full().equalsIgnoreCase(text)) return List.of(s);
        }
        outer:
        for (Stop s : stops.values()) {
            String hay = s.full().toLowerCase(Locale.GERMAN);
            for (String word : text.toLowerCase(Locale.GERMAN).split("\\s+")) {
                if (!hay.contains(word)) continue outer;
            }
            out.add(s);
        }
        return out;
    }

    private Stop nearest(double lat, double lon) {
        Stop best = null;
        for (Stop s : stops.values()) {
            if (best == null || dist(s, lat, lon) < dist(best, lat, lon)) best = s;
        }
        return best;
    }

    private static double dist(Stop s, double lat, double lon) {
        double dx = (s.lon - lon) * Math.cos(Math.toRadians(lat)), dy = s.lat - lat;
        return dx * dx + dy * dy;
    }

    private static String places(List<Stop> list) {
        Map<String, StringBuilder> byPlace = new LinkedHashMap<>();
        for (Stop s : list) {
            byPlace.computeIfAbsent(s.place, p -> new StringBuilder(el("ortText", p)))
                    .append("<item>").append(el("haltestelleText", s.name)).append(el("haltestelleId", s.id)).append("</item>");
        }
        StringBuilder sb = new StringBuilder();
        for (StringBuilder b : byPlace.values()) sb.append("<ort>").append(b).append("</ort>");
        return sb.toString();
    }

    // ---- timetable

    /** All rides of the day and the next, both directions of each line, by departure. */
    private List<Hop> hops(LocalDate day) {
        List<Hop> out = new ArrayList<>();
        for (LocalDate d : new LocalDate[]{day, day.plusDays(1)}) {
            out.addAll(hopsOf(d));
        }
        out.sort((x, y) -> x.dep.compareTo(y.dep));
        return out;
    }

    private List<Hop> hopsOf(LocalDate day) {
        List<Hop> out = new ArrayList<>();
        for (String[] l : lines) {
            String[] calls = l[6].split(",");
            int n = calls.length;
            Stop[] seq = new Stop[n];
            int[] min = new int[n];
            for (int i = 0; i < n; i++) {
                int c = calls[i].lastIndexOf(':');
                seq[i] = stops.get(calls[i].substring(0, c));
                min[i] = Integer.parseInt(calls[i].substring(c + 1));
            }
            int first = minutes(l[3]), last = minutes(l[4]), headway = Integer.parseInt(l[5]);
            for (int back = 0; back < 2; back++) {
                Trip proto = new Trip(l[0], l[1], l[2], (back == 0 ? seq[n - 1] : seq[0]).full());
                for (int t = first; t <= last; t += headway) {
                    LocalDateTime start = day.atStartOfDay().plusMinutes(t);
                    Trip trip = new Trip(proto.line, proto.code, proto.text, proto.direction);
                    for (int i = 0; i + 1 < n; i++) {
                        int a = back == 0 ? i : n - 1 - i, b = back == 0 ? i + 1 : n - 2 - i;
                        int offA = back == 0 ? min[a] : min[n - 1] - min[a], offB = back == 0 ? min[b] : min[n - 1] - min[b];
                        out.add(new Hop(trip, i, seq[a], seq[b], start.plusMinutes(offA), start.plusMinutes(offB)));
                    }
                }
            }
        }
        return out;
    }

    private static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
    }

    /**
     * Connections from the requested time on (departure), or those arriving by it (arrival); with
     * "before" set, the last one departing before that time.
     */
    private List<List<Hop>> connections(Stop from, Stop to, LocalDateTime when, boolean arrival, LocalDateTime before) {
        List<Hop> day = hops(when.toLocalDate());
        List<List<Hop>> out = new ArrayList<>();
        LocalDateTime t = arrival || before != null ? when.toLocalDate().atStartOfDay() : when;
        while (true) {
            List<Hop> c = earliest(day, from, to, t);
            if (c == null) break;
            if (arrival && c.get(c.size() - 1).arr.isAfter(when)) break;
            if (before != null && !c.get(0).dep.isBefore(before)) break;
            // a later departure with the same arrival replaces the earlier one
            if (!out.isEmpty() && out.get(out.size() - 1).get(out.get(out.size() - 1).size() - 1).arr.equals(c.get(c.size() - 1).arr)) {
                out.remove(out.size() - 1);
            }
            out.add(c);
            if (!arrival && before == null && out.size() == CONNECTIONS) break;
            t = c.get(0).dep.plusMinutes(1);
        }
        if (arrival || before != null) {
            out = new ArrayList<>(out.subList(Math.max(0, out.size() - (before != null ? 1 : CONNECTIONS)), out.size()));
        }
        return out;
    }

    /** Connection scan: the ride chain arriving first at "to", departing at "from" no earlier than t. */
    private static List<Hop> earliest(List<Hop> day, Stop from, Stop to, LocalDateTime t) {
        Map<Stop, LocalDateTime> reached = new HashMap<>();
        Map<Stop, Hop> via = new HashMap<>();
        Map<Trip, Hop> boarded = new HashMap<>();
        reached.put(from, t);
        for (Hop h : day) {
            LocalDateTime best = reached.get(to);
            if (best != null && !h.dep.isBefore(best)) break;
            LocalDateTime at = reached.get(h.from);
            boolean onTrip = boarded.containsKey(h.trip);
            if (!onTrip && (at == null || h.dep.isBefore(at))) continue;
            if (!onTrip) boarded.put(h.trip, h);
            LocalDateTime old = reached.get(h.to);
            if (old == null || h.arr.isBefore(old)) {
                if (h.to != from) {
                    reached.put(h.to, h.arr);
                    via.put(h.to, h);
                }
            }
        }
        if (!via.containsKey(to)) return null;
        List<Hop> path = new ArrayList<>();
        for (Stop s = to; s != from; s = via.get(s).from) path.add(0, via.get(s));
        return path;
    }

    private static String connection(List<Hop> hops) {
        StringBuilder sb = new StringBuilder("<verbindung>");
        int i = 0;
        while (i < hops.size()) {
            int j = i;
            while (j + 1 < hops.size() && hops.get(j + 1).trip == hops.get(i).trip) j++;
            Hop a = hops.get(i), b = hops.get(j);
            sb.append("<teilstrecke>").append(place("start", a.from, a.dep)).append("<fahrzeug>").append(vehicleFields(a.trip)).append("</fahrzeug>");
            for (int k = i; k < j; k++) sb.append(place("zwischenhalt", hops.get(k).to, hops.get(k).arr));
            sb.append(place("ziel", b.to, b.arr)).append("</teilstrecke>");
            i = j + 1;
        }
        Stop from = hops.get(0).from, to = hops.get(hops.size() - 1).to;
        // the route that a ticket purchase from this connection carries
        sb.append("<routeInfo>").append(el("ortHstVon", from.full())).append(el("idVon", from.id))
                .append(el("ortHstNach", to.full())).append(el("idNach", to.id)).append("</routeInfo>");
        // a ticket is sold for each connection: the continue button buys it
        sb.append(el("fahrkarte", from.full() + " - " + to.full())).append(el("gueltigkeit", ""));
        sb.append(el("kontextFrueher", "F:" + hops.get(0).dep.format(XML_TIME)));
        sb.append(el("kontextSpaeter", "S:" + hops.get(0).dep.format(XML_TIME)));
        return sb.append("</verbindung>").toString();
    }

    private static String place(String tag, Stop s, LocalDateTime time) {
        return "<" + tag + ">" + el("ort", s.place) + el("point", s.name) + el("id", s.id) + el("typ", "4")
                + el("datumZeit", time.format(XML_TIME)) + el("datumZeitSoll", time.format(XML_TIME)) + "</" + tag + ">";
    }

    private static String vehicleFields(Trip t) {
        return el("fahrzeugtypTxt", t.text) + el("fahrzeugtypCode", t.code) + el("linieText", t.line)
                + el("richtungText", t.direction);
    }

    // ---- request helpers

    /** The elements of a request's data, at any depth, by name (the first of each name). */
    static Map<String, String> fields(org.w3c.dom.Element data) {
        Map<String, String> out = new LinkedHashMap<>();
        org.w3c.dom.NodeList all = data == null ? null : data.getElementsByTagName("*");
        for (int i = 0; all != null && i < all.getLength(); i++) {
            out.putIfAbsent(all.item(i).getNodeName(), all.item(i).getTextContent());
        }
        return out;
    }

    private static LocalDateTime requestTime(Map<String, String> q) {
        if (q.containsKey("datum") && q.containsKey("zeit")) {
            return LocalDateTime.parse(q.get("datum") + " " + q.get("zeit"), REQ_TIME);
        }
        return LocalDateTime.now().withSecond(0).withNano(0);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String el(String tag, String text) {
        return Dataportal.el(tag, text);
    }

}
