/*
 * Replacement server: the endpoints it answers, registered at start.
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
        // the vehicle-sharing provider's booking service and sign-in (MobisysVehicleSharingManager)
        ReplacementServer.route("booking.mobisys.example", "/api/", new VehicleSharingService());
        // the ticket shop's REST API and the EFA date-type calendar (MentzTicketing_BaseUrl, _EfaCalendarUrl)
        ReplacementServer.route(TicketShop.HOST, "/", new TicketShop());
        // the route portal of the themed routes (CyclePaths_*, the CycleOnPT ElevationRequest_BaseUrl)
        ReplacementServer.route("www.bike-portal.example", "/@@promo-bike_route", new RoutePortal());
        // the tour portal (OutdoorActive_BaseUrl, set by -Doutdooractive.baseUrl) and its tracking ping
        TourPortal.register();
        // web pages: the message of the day (MessageOfTheDay_URL), the privacy page
        WebPages pages = new WebPages();
        ReplacementServer.route("www.motd-host.example", "/app_message_of_the_day/", pages);
        ReplacementServer.route("www.bike-portal.example", "/datenschutz.html", pages);
        JourneyPlanner.register();
        // the ticketing library's dataportal, on each host its server switch offers (Dataportal)
        ReplacementServer.route("*", "/portals/dataportal", new Dataportal());
        // the ticketing library's help and operator pages (WebPages)
        ReplacementServer.route("www.tickets.example", "/", pages);
        ReplacementServer.route("www.operator-four.example", "/", pages);
        // account and travel-information processes (AccountProcesses, TravelInfo)
        AccountProcesses.register();
        TravelInfo.register();
        // ticket purchase, ticket list and entitlement processes, the entitlement upload (PurchaseProcesses)
        PurchaseProcesses.register();
        // the direct credit-card payment's checkout and card page (CardPayments)
        CardPayments.register();
        // the time server the ticket display's clock check asks (SntpClientTask)
        TimeServer.start();
    }
}
