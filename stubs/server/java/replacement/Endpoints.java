/*
 * Replacement server: the endpoints it answers, registered at start. Each issue that needs an
 * outside server adds its endpoints here.
 */
package replacement;

final class Endpoints {

    private Endpoints() {
    }

    static void register() {
        // map layers: config files and tiles (NVBWCyclePlannerConfig Map_Layer1_*, Map_Top_Layer1_*;
        // the cycle-route overlays NVBWCyclePlanner names)
        ReplacementServer.route("www.routing-portal.example", "/tiles/", new MapTiles());
        // the journey planner's coord request, at each journey-planner base URL of the app
        CoordRequests coord = new CoordRequests();
        ReplacementServer.route("www1.routeplanner.example", "/bikeUltra/XML_COORD_REQUEST", coord);
        ReplacementServer.route("www1.bike-portal.example", "/bikeUltra/XML_COORD_REQUEST", coord);
        ReplacementServer.route("www.routing-portal.example", "/rrp_android/XML_COORD_REQUEST", coord);
        // the ticketing library's dataportal, on each host its server switch offers (Dataportal)
        ReplacementServer.route("*", "/portals/dataportal", new Dataportal());
        // the ticketing library's help and operator pages (WebPages)
        ReplacementServer.route("www.tickets.example", "/", new WebPages());
        ReplacementServer.route("www.operator-four.example", "/", new WebPages());
        AccountProcesses.register();
        TravelInfo.register();
    }
}
