/*
 * Replacement server: the route portal of the themed (predefined) cycle routes, answering from
 * stubs/server/data/routes/themed_routes.csv (each route's points as longitude, latitude, height):
 * - the changelog (CyclePaths_ChangelogUrl): XML records routeID, lastContentChange,
 *   lastRouteChange, image;
 * - a route (CyclePaths_BaseUrl + id): JSON netPathInfo {n, id, pathCoord.pt (MRCV "x,y x,y"),
 *   pathDesc.ti [{n, di, c, dis, attrs}], attrs [{n, v}]}, the turns worked out from the bearings;
 * - its elevation profile (ElevationRequest_BaseUrl + id): the compact "efa" XML /efa/ep/{img, ax,
 *   ln, oh, dh, mih, mah, ti, td, tu, tdw, mip, mdp}, computed from the route's heights;
 * - the route and profile images: plain one-colour placeholders.
 */
package replacement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

final class RoutePortal implements ReplacementServer.Endpoint {

    static final String HOST = "https://www.bike-portal.example";
    static final double EARTH_RADIUS = 6378137.0;

    private static final class Route {
        String id, name, contentChange, routeChange;
        double[][] points;
    }

    @Override
    public ReplacementServer.Reply handle(ReplacementServer.Request request) throws IOException {
        if (request.path.equals("/@@promo-bike_routes.xml")) {
            return ReplacementServer.Reply.text("text/xml; charset=UTF-8", changelog());
        }
        Route route = find(request.param("pathId", ""));
        if (route == null) {
            return new ReplacementServer.Reply(404, "text/plain", "no such route".getBytes(StandardCharsets.UTF_8));
        }
        switch (request.path) {
        case "/@@promo-bike_route.json":
            return ReplacementServer.Reply.text("application/json; charset=UTF-8", json(route));
        case "/@@promo-bike_route_elevation_profile.xml":
            return ReplacementServer.Reply.text("text/xml; charset=UTF-8", elevation(route));
        case "/@@promo-bike_route_image.png":
            return png(new Color(0x40, 0x90, 0x50), 120, 90);
        case "/@@promo-bike_route_elevation.png":
            return png(new Color(0x90, 0x70, 0x40), 345, 400);
        case "/@@promo-bike_route_elevation_axis.png":
            return png(new Color(0x50, 0x50, 0x50), 40, 400);
        default:
            return new ReplacementServer.Reply(404, "text/plain", ("no endpoint " + request.path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String changelog() throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><records>");
        for (Route r : routes()) {
            xml.append("<record><routeID>").append(r.id).append("</routeID><lastContentChange>").append(r.contentChange)
                    .append("</lastContentChange><lastRouteChange>").append(r.routeChange).append("</lastRouteChange><image>")
                    .append(HOST).append("/@@promo-bike_route_image.png?pathId=").append(r.id).append("</image></record>");
        }
        return xml.append("</records>").toString();
    }

    private static String json(Route r) {
        StringBuilder pt = new StringBuilder();
        StringBuilder ti = new StringBuilder();
        double distance = 0;
        for (int i = 0; i < r.points.length; i++) {
            double[] p = r.points[i];
            String c = Math.round(mercatorX(p[0])) + "," + Math.round(mercatorY(p[1]));
            pt.append(i == 0 ? "" : " ").append(c);
            if (i > 0) {
                distance += metres(r.points[i - 1], p);
            }
            if (i > 0 && i < r.points.length - 1) {
                double turn = bearing(p, r.points[i + 1]) - bearing(r.points[i - 1], p);
                turn = (turn + 540) % 360 - 180;
                String di = Math.abs(turn) < 30 ? "STRAIGHT" : turn < 0 ? "LEFT" : "RIGHT";
                ti.append(ti.length() == 0 ? "" : ",").append("{\"n\":").append(quote(r.name)).append(",\"di\":\"").append(di)
                        .append("\",\"c\":\"").append(c).append("\",\"dis\":").append(Math.round(distance))
                        .append(",\"attrs\":[{\"n\":\"ELEVATION\",\"v\":\"").append(Math.round(p[2])).append("\"}]}");
            }
        }
        return "{\"netPathInfo\":{\"n\":" + quote(r.name) + ",\"id\":" + r.id + ",\"pathCoord\":{\"pt\":\"" + pt
                + "\"},\"pathDesc\":{\"ti\":[" + ti + "]},\"attrs\":[{\"n\":\"RouteLength\",\"v\":\"" + Math.round(distance) + "\"}]}}";
    }

    private static String elevation(Route r) {
        double length = 0, up = 0, down = 0, maxIncline = 0, maxDecline = 0;
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int i = 0; i < r.points.length; i++) {
            double h = r.points[i][2];
            min = Math.min(min, h);
            max = Math.max(max, h);
            if (i > 0) {
                double d = metres(r.points[i - 1], r.points[i]);
                double rise = h - r.points[i - 1][2];
                length += d;
                up += Math.max(rise, 0);
                down += Math.max(-rise, 0);
                if (d > 0) {
                    maxIncline = Math.max(maxIncline, rise * 100 / d);
                    maxDecline = Math.max(maxDecline, -rise * 100 / d);
                }
            }
        }
        return String.format(Locale.ROOT, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><efa><ep><img>%s/@@promo-bike_route_elevation.png?pathId=%s</img>"
                + "<ax>%s/@@promo-bike_route_elevation_axis.png?pathId=%s</ax><ln>%.0f</ln><oh>%.0f</oh><dh>%.0f</dh><mih>%.0f</mih>"
                + "<mah>%.0f</mah><ti>%.0f</ti><td>%.0f</td><tu>%.0f</tu><tdw>%.0f</tdw><mip>%.1f</mip><mdp>%.1f</mdp></ep></efa>",
                HOST, r.id, HOST, r.id, length, r.points[0][2], r.points[r.points.length - 1][2], min, max, up, down, up, down,
                maxIncline, maxDecline);
    }

    private static Route find(String id) throws IOException {
        for (Route r : routes()) {
            if (r.id.equals(id)) {
                return r;
            }
        }
        return null;
    }

    private static List<Route> routes() throws IOException {
        List<Route> routes = new ArrayList<>();
        for (String[] f : rows("routes/themed_routes.csv")) {
            Route r = new Route();
            r.id = f[0];
            r.name = f[1];
            r.contentChange = f[2];
            r.routeChange = f[3];
            r.points = points(f[4]);
            routes.add(r);
        }
        return routes;
    }

    // ---- shared with the tour portal and the journey planner ----

    /** The data lines of a ';'-separated file of the data set, comments left out. */
    static List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : new String(ReplacementServer.data(name), StandardCharsets.UTF_8).split("\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                rows.add(line.trim().split(";", -1));
            }
        }
        return rows;
    }

    /** "lon,lat,h lon,lat,h ..." as rows of three numbers. */
    static double[][] points(String text) {
        String[] parts = text.trim().split(" ");
        double[][] points = new double[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            String[] v = parts[i].split(",");
            points[i] = new double[] {Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2])};
        }
        return points;
    }

    /** The app's MRCV: spherical Mercator in metres, y pointing south from 12,000,000. */
    static double mercatorX(double lon) {
        return EARTH_RADIUS * Math.toRadians(lon);
    }

    static double mercatorY(double lat) {
        return 12000000 - EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    /** Great-circle distance in metres between two lon,lat points. */
    static double metres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[1] - a[1]);
        double dLon = Math.toRadians(b[0] - a[0]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
    }

    private static double bearing(double[] a, double[] b) {
        double y = Math.sin(Math.toRadians(b[0] - a[0])) * Math.cos(Math.toRadians(b[1]));
        double x = Math.cos(Math.toRadians(a[1])) * Math.sin(Math.toRadians(b[1]))
                - Math.sin(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.cos(Math.toRadians(b[0] - a[0]));
        return Math.toDegrees(Math.atan2(y, x));
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** A plain one-colour PNG placeholder. */
    static ReplacementServer.Reply png(Color colour, int width, int height) throws IOException {
        return new ReplacementServer.Reply(200, "image/png", pngBytes(colour, width, height));
    }

    /** The bytes of a plain one-colour PNG. */
    static byte[] pngBytes(Color colour, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
