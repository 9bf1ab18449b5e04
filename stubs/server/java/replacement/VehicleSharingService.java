/*
 * Replacement server: the vehicle-sharing provider's booking service (the app's provider type
 * "mobisys", MobisysVehicleSharingManager) and its sign-in. The stations and their vehicles come
 * from stubs/server/data/sharing/stations.csv; bookings are kept in memory while the server runs.
 * The sign-in is a plain stand-in for the provider's sign-in service: it accepts any non-empty
 * user name and password and hands back a new session token.
 *   POST login         user, password                      -> {"token"}
 *   GET  availability  token, station, from, to (ms)       -> {"vehicle":{id,name}}, one free for the whole span
 *   POST booking       token, station, vehicle, from, to   -> {"booking":{...}}, the vehicle taken for the span
 *   GET  bookings      token                               -> {"bookings":[...]}, the user's bookings not yet over
 * Errors: status 400, 401 (no session), 404 or 409 (not free) with {"code","message"}.
 * The coord request (CoordRequests) takes its VEHICLE_SHARING points, with the vehicles free now,
 * from coordLines().
 */
package replacement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class VehicleSharingService implements ReplacementServer.Endpoint {

    private static final class Station {
        String id, kind, name, place, x, y;
        final Map<String, String> vehicles = new LinkedHashMap<>();
    }

    private static final class Booking {
        String id, user, station, vehicle;
        long from, to;
    }

    /** Session token to user name. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    private static final List<Booking> BOOKINGS = new ArrayList<>();

    @Override
    public ReplacementServer.Reply handle(ReplacementServer.Request request) throws IOException {
        String operation = request.path.substring(request.path.lastIndexOf('/') + 1);
        if (operation.equals("login")) {
            String user = request.param("user", "");
            if (user.isEmpty() || request.param("password", "").isEmpty()) {
                return error(400, 1, "User name and password are needed");
            }
            String token = UUID.randomUUID().toString();
            SESSIONS.put(token, user);
            return reply(200, "{\"token\":" + json(token) + "}");
        }
        String user = SESSIONS.get(request.param("token", ""));
        if (user == null) {
            return error(401, 18, "No valid session: please sign in again");
        }
        Map<String, Station> stations = stations();
        synchronized (BOOKINGS) {
            if (operation.equals("bookings")) {
                StringBuilder list = new StringBuilder();
                for (Booking b : BOOKINGS) {
                    if (b.user.equals(user) && b.to > System.currentTimeMillis()) {
                        list.append(list.length() == 0 ? "" : ",").append(json(b, stations.get(b.station)));
                    }
                }
                return reply(200, "{\"bookings\":[" + list + "]}");
            }
            Station station = stations.get(request.param("station", ""));
            if (station == null) {
                return error(404, 4, "Unknown station");
            }
            long from = Long.parseLong(request.param("from", "0"));
            long to = Long.parseLong(request.param("to", "0"));
            if (to <= from) {
                return error(400, 5, "The booking must end after it starts");
            }
            if (operation.equals("availability")) {
                for (Map.Entry<String, String> vehicle : station.vehicles.entrySet()) {
                    if (isFree(vehicle.getKey(), from, to)) {
                        return reply(200, "{\"vehicle\":{\"id\":" + json(vehicle.getKey()) + ",\"name\":"
                                + json(vehicle.getValue()) + "}}");
                    }
                }
                return error(409, 2, "No vehicle is free at " + station.name + " for this time");
            }
            if (operation.equals("booking")) {
                String vehicle = request.param("vehicle", "");
                if (!station.vehicles.containsKey(vehicle)) {
                    return error(404, 4, "Unknown vehicle");
                }
                if (!isFree(vehicle, from, to)) {
                    return error(409, 3, station.vehicles.get(vehicle) + " is already booked for this time");
                }
                Booking b = new Booking();
                b.id = "booking-" + (BOOKINGS.size() + 1);
                b.user = user;
                b.station = station.id;
                b.vehicle = vehicle;
                b.from = from;
                b.to = to;
                BOOKINGS.add(b);
                return reply(200, "{\"booking\":" + json(b, station) + "}");
            }
        }
        return error(404, 0, "Unknown operation " + operation);
    }

    /**
     * The stations as lines of CoordRequests' point file, the vehicle kind in the draw-class
     * column and the vehicles free now in an eleventh column.
     */
    static List<String> coordLines() throws IOException {
        List<String> lines = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Station s : stations().values()) {
            int free = 0;
            synchronized (BOOKINGS) {
                for (String vehicle : s.vehicles.keySet()) {
                    free += isFree(vehicle, now, now + 1) ? 1 : 0;
                }
            }
            lines.add(String.join(";", s.id, "VEHICLE_SHARING", "mobisys", s.kind, "", s.name, s.place, s.x, s.y, "", "" + free));
        }
        return lines;
    }

    private static boolean isFree(String vehicle, long from, long to) {
        for (Booking b : BOOKINGS) {
            if (b.vehicle.equals(vehicle) && b.from < to && from < b.to) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, Station> stations() throws IOException {
        Map<String, Station> stations = new LinkedHashMap<>();
        for (String[] f : RoutePortal.rows("sharing/stations.csv")) {
            Station s = new Station();
            s.id = f[0];
            s.kind = f[1];
            s.name = f[2];
            s.place = f[3];
            s.x = f[4];
            s.y = f[5];
            for (String vehicle : f[6].trim().split(",")) {
                String[] v = vehicle.split(":", 2);
                s.vehicles.put(v[0], v[1]);
            }
            stations.put(s.id, s);
        }
        return stations;
    }

    private static String json(Booking b, Station s) {
        return "{\"id\":" + json(b.id) + ",\"station\":" + json(s.id) + ",\"stationName\":" + json(s.name)
                + ",\"place\":" + json(s.place) + ",\"x\":" + s.x + ",\"y\":" + s.y + ",\"vehicle\":" + json(b.vehicle)
                + ",\"vehicleName\":" + json(s.vehicles.get(b.vehicle)) + ",\"from\":" + b.from + ",\"to\":" + b.to + "}";
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static ReplacementServer.Reply error(int status, int code, String message) {
        return reply(status, "{\"code\":" + code + ",\"message\":" + json(message) + "}");
    }

    private static ReplacementServer.Reply reply(int status, String json) {
        return new ReplacementServer.Reply(status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
