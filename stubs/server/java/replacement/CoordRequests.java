/*
 * Replacement server: the journey planner's coord request (XML_COORD_REQUEST). It answers from
 * the points in stubs/server/data/coord_points.csv: those within radius_i of the request's coord
 * whose filter type is type_i and, where inclDrawClasses_i (for VEHICLE_SHARING: vehicleType_i)
 * is given, whose draw class it lists; with coordInfoDetailsID also the point of that id;
 * nearest first, at most max. The sharing stations come from VehicleSharingService. Reply: the
 * compact "efa" XML the app's CoordResponseHandler reads, /efa/ci/pis/pi with n, ty, ms, ds,
 * r/{id,pc,c}, attrs/attr/{n,v}, realtime/free (the vehicles free at a sharing station).
 */
package replacement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers a coord request from the CSV points and VehicleSharingService's lines. Each numbered
 * type_i filter adds matching points, the coordInfoDetailsID point is always added, and the merged
 * set is sorted by distance, cut to max and written as ISO-8859-1 XML.
 */
final class CoordRequests implements ReplacementServer.Endpoint {

    private static final class Point {
        String id, filterType, odvType, drawClass, poiDrawClass, name, place, mots;
        double x, y, distance;
        int free = -1;
    }

    @Override
    public ReplacementServer.Reply handle(ReplacementServer.Request request) throws IOException {
        String[] coord = request.param("coord", "").split(":");
        if (coord.length < 2) {
            return new ReplacementServer.Reply(400, "text/plain", "coord missing".getBytes(StandardCharsets.UTF_8));
        }
        double x = Double.parseDouble(coord[0]);
        double y = Double.parseDouble(coord[1]);
        int max = Integer.parseInt(request.param("max", "-1"));
        Map<String, Point> found = new LinkedHashMap<>();
        for (int i = 1; request.params.containsKey("type_" + i); i++) {
            String type = request.param("type_" + i, "");
            double radius = Double.parseDouble(request.param("radius_" + i, "0"));
            String classes = request.param("inclDrawClasses_" + i, request.param("vehicleType_" + i, null));
            List<String> drawClasses = classes == null ? null : Arrays.asList(classes.split(":"));
            for (Point p : points()) {
                // Distance is the plain Euclidean distance between the raw coordinates, e.g. (0,0)
                // to (3,4) is 5, and it is rounded for ds.
                p.distance = Math.hypot(p.x - x, p.y - y);
                if (p.filterType.equals(type) && p.distance <= radius
                        && (drawClasses == null || drawClasses.contains(p.drawClass))) {
                    found.put(p.id, p);
                }
            }
        }
        String detailsId = request.param("coordInfoDetailsID", null);
        for (Point p : points()) {
            if (p.id.equals(detailsId)) {
                p.distance = Math.hypot(p.x - x, p.y - y);
                found.put(p.id, p);
            }
        }
        List<Point> result = new ArrayList<>(found.values());
        result.sort((a, b) -> Double.compare(a.distance, b.distance));
        if (max > 0 && result.size() > max) {
            result = result.subList(0, max);
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<efa><ci><pis>\n");
        for (Point p : result) {
            xml.append("<pi><n>").append(JourneyPlanner.esc(p.name)).append("</n><ty>").append(p.odvType).append("</ty>");
            if (!p.mots.isEmpty()) {
                xml.append("<ms>").append(p.mots).append("</ms>");
            }
            xml.append("<ds>").append(Math.round(p.distance)).append("</ds>");
            xml.append("<r><id>").append(JourneyPlanner.esc(p.id)).append("</id><pc>").append(JourneyPlanner.esc(p.place))
                    .append("</pc><c>").append((long) p.x).append(',').append((long) p.y).append("</c></r>");
            if (!p.poiDrawClass.isEmpty()) {
                xml.append("<attrs><attr><n>POI_DRAW_CLASS</n><v>").append(p.poiDrawClass).append("</v></attr></attrs>");
            }
            if (p.free >= 0) {
                xml.append("<realtime><free>").append(p.free).append("</free></realtime>");
            }
            xml.append("</pi>\n");
        }
        xml.append("</pis></ci></efa>\n");
        return new ReplacementServer.Reply(200, "text/xml; charset=ISO-8859-1",
                xml.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static List<Point> points() throws IOException {
        List<Point> points = new ArrayList<>();
        List<String[]> rows = RoutePortal.rows("coord_points.csv");
        for (String line : VehicleSharingService.coordLines()) {
            rows.add(line.split(";", -1));
        }
        for (String[] f : rows) {
            Point p = new Point();
            p.id = f[0];
            p.filterType = f[1];
            p.odvType = f[2];
            p.drawClass = f[3];
            p.poiDrawClass = f[4];
            p.name = f[5];
            p.place = f[6];
            p.x = Double.parseDouble(f[7]);
            p.y = Double.parseDouble(f[8]);
            p.mots = f[9].trim();
            p.free = f.length > 10 ? Integer.parseInt(f[10]) : -1;
            points.add(p);
        }
        return points;
    }
}
