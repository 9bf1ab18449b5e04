/*
 * Replacement server: the tour portal (OutdoorActive_BaseUrl), answering from the tours, categories
 * and regions in stubs/server/data/tours; each tour's length, ascent, descent, altitudes and
 * duration are computed from its track. JSON as the app's OutdoorActive*Request classes read it:
 * - @@rrp.comm.outdooractive-categories.json, @@rrp.comm.outdooractive-regions.json: {"items":[...]};
 * - rrp.comm.outdooractive-tours.json?maxLength&maxAscent&category&region&pageItems&pageIndex: the
 *   tours passing the filters, one page of them (empty past the last page);
 * - @@rrp.comm.outdooractive-tour/<id>: the details with the track ("lon,lat,alt ...") and images;
 * - @@rrp.comm.outdooractive-gpx/<id>: the tour's track as a GPX 1.1 file;
 * - @@rrp.comm.outdooractive-image/<id>[/mobile]: plain one-colour placeholders.
 * The tracking ping (OutdoorActive_Tracking_Url_Pattern) is accepted with an empty answer.
 */
package replacement;

import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class TourPortal implements ReplacementServer.Endpoint {

    static final String BASE = "/RRP/rrp/";

    private static final class Tour {
        String id, category, region, title, difficulty, source, sourceUrl, author, text;
        double[][] track;
        long length, ascent, descent, minAltitude, maxAltitude;
    }

    static void register() {
        TourPortal tours = new TourPortal();
        ReplacementServer.route("outdooractive.replacement.example", BASE, tours);
        ReplacementServer.route("www.outdooractive.com", "/api/project/", tours);
    }

    @Override
    public ReplacementServer.Reply handle(ReplacementServer.Request request) throws IOException {
        if (request.path.startsWith("/api/project/")) {
            return new ReplacementServer.Reply(200, "text/plain", new byte[0]);
        }
        String path = request.path.substring(BASE.length());
        if (path.equals("@@rrp.comm.outdooractive-categories.json")) {
            return json(items("categories.csv", "name"));
        }
        if (path.equals("@@rrp.comm.outdooractive-regions.json")) {
            return json(items("regions.csv", "title"));
        }
        if (path.equals("rrp.comm.outdooractive-tours.json")) {
            return json(tours(request));
        }
        String[] parts = path.split("/");
        if (parts.length >= 2 && parts[0].equals("@@rrp.comm.outdooractive-image")) {
            int hash = parts[1].hashCode();
            return RoutePortal.png(new Color(0x30 + (hash & 0x7F), 0x60 + (hash >> 8 & 0x7F), 0x90), 160, 120);
        }
        Tour tour = parts.length == 2 ? find(parts[1]) : null;
        if (tour != null && parts[0].equals("@@rrp.comm.outdooractive-tour")) {
            return json(details(tour));
        }
        if (tour != null && parts[0].equals("@@rrp.comm.outdooractive-gpx")) {
            return ReplacementServer.Reply.text("application/gpx+xml; charset=UTF-8", gpx(tour));
        }
        return new ReplacementServer.Reply(404, "text/plain", ("no endpoint " + request.path).getBytes(StandardCharsets.UTF_8));
    }

    private static ReplacementServer.Reply json(String items) {
        return ReplacementServer.Reply.text("application/json; charset=UTF-8", "{\"items\":[" + items + "]}");
    }

    private static String items(String file, String nameField) throws IOException {
        StringBuilder json = new StringBuilder();
        for (String[] f : RoutePortal.rows("tours/" + file)) {
            json.append(json.length() == 0 ? "" : ",").append("{\"_id\":\"oa").append(f[0]).append("\",\"id\":\"").append(f[0])
                    .append("\",\"").append(nameField).append("\":").append(RoutePortal.quote(f[1])).append('}');
        }
        return json.toString();
    }

    /** The tours passing the filters, the page asked for. */
    private static String tours(ReplacementServer.Request request) throws IOException {
        long maxLength = Long.parseLong(request.param("maxLength", "-1"));
        long maxAscent = Long.parseLong(request.param("maxAscent", "-1"));
        String categories = request.param("category", "");
        String regions = request.param("region", "");
        int pageItems = Integer.parseInt(request.param("pageItems", "20"));
        int pageIndex = Integer.parseInt(request.param("pageIndex", "0"));
        List<Tour> found = new ArrayList<>();
        for (Tour t : tours()) {
            if ((maxLength < 0 || t.length <= maxLength) && (maxAscent < 0 || t.ascent <= maxAscent)
                    && (categories.isEmpty() || Arrays.asList(categories.split(",")).contains(t.category))
                    && (regions.isEmpty() || Arrays.asList(regions.split(",")).contains(t.region))) {
                found.add(t);
            }
        }
        StringBuilder json = new StringBuilder();
        for (int i = pageIndex * pageItems; i < Math.min(found.size(), (pageIndex + 1) * pageItems); i++) {
            Tour t = found.get(i);
            long minutes = Math.round(t.length / 250.0 + t.ascent / 10.0);
            json.append(json.length() == 0 ? "" : ",").append(String.format(Locale.ROOT,
                    "{\"id\":\"%s\",\"_id\":\"oa%s\",\"title\":%s,\"duration\":%d,\"length\":%d,\"primaryImage\":[{\"id\":\"%s1\"}],"
                            + "\"rating\":{\"difficulty\":%s,\"technique\":%s,\"qualityOfExperience\":4,\"landscape\":4,\"condition\":%s},"
                            + "\"elevation\":{\"maxAltitude\":%d,\"ascent\":%d,\"descent\":%d,\"minAltitude\":%d},"
                            + "\"meta\":{\"source\":{\"name\":%s,\"url\":%s,\"logo\":{\"id\":\"9000\"}},\"author\":%s}}",
                    t.id, t.id, RoutePortal.quote(t.title), minutes, t.length, t.id, t.difficulty, t.difficulty, t.difficulty,
                    t.maxAltitude, t.ascent, t.descent, t.minAltitude, RoutePortal.quote(t.source), RoutePortal.quote(t.sourceUrl),
                    RoutePortal.quote(t.author)));
        }
        return json.toString();
    }

    private static String details(Tour t) throws IOException {
        StringBuilder geometry = new StringBuilder();
        for (double[] p : t.track) {
            geometry.append(geometry.length() == 0 ? "" : " ").append(p[0]).append(',').append(p[1]).append(',').append(p[2]);
        }
        String category = "";
        for (String[] f : RoutePortal.rows("tours/categories.csv")) {
            category = f[0].equals(t.category) ? f[1] : category;
        }
        StringBuilder images = new StringBuilder();
        for (int i = 1; i <= 2; i++) {
            images.append(i == 1 ? "" : ",").append("{\"id\":\"").append(t.id).append(i).append("\",\"author\":")
                    .append(RoutePortal.quote(t.author)).append(",\"title\":").append(RoutePortal.quote(t.title + " " + i))
                    .append(",\"license\":{\"short\":\"CC BY\"},\"source\":{\"name\":").append(RoutePortal.quote(t.source)).append("}}");
        }
        return "{\"geometry\":\"" + geometry + "\",\"text\":{\"shortText\":" + RoutePortal.quote(t.text)
                + ",\"additionalInformation\":" + RoutePortal.quote(t.title + ": " + t.length / 1000.0 + " km") + "},\"category\":{\"name\":"
                + RoutePortal.quote(category) + "},\"elevationProfile\":\"" + t.id + "9\",\"images\":[" + images + "]}";
    }

    private static String gpx(Tour t) {
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"replacement\" "
                + "xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>" + t.title.replace("&", "&amp;").replace("<", "&lt;")
                + "</name><trkseg>");
        for (double[] p : t.track) {
            gpx.append("<trkpt lat=\"").append(p[1]).append("\" lon=\"").append(p[0]).append("\"><ele>").append(p[2]).append("</ele></trkpt>");
        }
        return gpx.append("</trkseg></trk></gpx>\n").toString();
    }

    private static Tour find(String id) throws IOException {
        for (Tour t : tours()) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    private static List<Tour> tours() throws IOException {
        List<Tour> tours = new ArrayList<>();
        for (String[] f : RoutePortal.rows("tours/tours.csv")) {
            Tour t = new Tour();
            t.id = f[0];
            t.category = f[1];
            t.region = f[2];
            t.title = f[3];
            t.difficulty = f[4];
            t.source = f[5];
            t.sourceUrl = f[6];
            t.author = f[7];
            t.text = f[8];
            t.track = RoutePortal.points(f[9]);
            double length = 0, ascent = 0, descent = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
            for (int i = 0; i < t.track.length; i++) {
                min = Math.min(min, t.track[i][2]);
                max = Math.max(max, t.track[i][2]);
                if (i > 0) {
                    length += RoutePortal.metres(t.track[i - 1], t.track[i]);
                    double rise = t.track[i][2] - t.track[i - 1][2];
                    ascent += Math.max(rise, 0);
                    descent += Math.max(-rise, 0);
                }
            }
            t.length = Math.round(length);
            t.ascent = Math.round(ascent);
            t.descent = Math.round(descent);
            t.minAltitude = Math.round(min);
            t.maxAltitude = Math.round(max);
            tours.add(t);
        }
        return tours;
    }
}
