/*
 * Replacement server, dataportal: the processes of the ticketing library's start-up update and of
 * its region, message and ticket-list screens, answered from stubs/server/data/dataportal:
 * organisations.csv (the regions: id, name, registration URL, centre, radius, features),
 * tariff_{id}.json (a region's tariff, the JSON the library reads), style_{id}.csv (its colours),
 * files_{id}.csv + files/ (its documents), disruptions_{id}.csv, news.csv (the news each new
 * account gets), template.html (the ticket template). Logos are one-colour PNGs made here.
 */
package replacement;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;


import org.w3c.dom.Element;

final class StartupProcesses {

    /** The region whose tariff each device (deviceId) checked or downloaded last: its active region. */
    private static final Map<String, Integer> DEVICE_REGIONS = new HashMap<>();

    private StartupProcesses() {
    }

    static void register() {
        Dataportal.process("generic.ListOrganisationProzess", StartupProcesses::listOrganisations);
        Dataportal.process("generic.TarifVersionProzess", StartupProcesses::tariffVersion);
        Dataportal.process("generic.DownloadProzess", StartupProcesses::download);
        Dataportal.process("web.FetchOrganisationFeaturesProcess", StartupProcesses::organisationFeatures);
        Dataportal.process("web.ManageNewsProcess", StartupProcesses::news);
        Dataportal.process("generic.SyncTicketStoreProzess", StartupProcesses::syncTicketStore);
    }

    /** A region of organisations.csv. */
    static final class Region {
        int id;
        String name, registerUrl, assortment, lists;
        double lat, lon, radiusKm;
        boolean logpay, paypal, subscriptions, external;

        double distanceKm(double toLat, double toLon) {
            double dLat = Math.toRadians(toLat - lat), dLon = Math.toRadians(toLon - lon);
            double a = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(toLat)) * Math.pow(Math.sin(dLon / 2), 2);
            return 6371 * 2 * Math.asin(Math.sqrt(a));
        }
    }

    static List<Region> regions() {
        List<Region> regions = new ArrayList<>();
        for (String[] r : Dataportal.csv("organisations.csv")) {
            Region region = new Region();
            region.id = Integer.parseInt(r[0]);
            region.name = r[1];
            region.registerUrl = r[2];
            region.lat = Double.parseDouble(r[3]);
            region.lon = Double.parseDouble(r[4]);
            region.radiusKm = Double.parseDouble(r[5]);
            region.logpay = r[6].contains("logpay");
            region.paypal = r[6].contains("paypal");
            region.subscriptions = r[6].contains("abo");
            region.external = Boolean.parseBoolean(r[7]);
            region.lists = r[8];
            region.assortment = r[9];
            regions.add(region);
        }
        return regions;
    }

    static Region region(int id) throws Dataportal.Fault {
        for (Region r : regions()) {
            if (r.id == id) return r;
        }
        throw new Dataportal.Fault(1, "Unbekannte Organisation " + id);
    }

    /** All regions; with <search> those whose name has the text, with <gps> those around the point, nearest first. */
    static String listOrganisations(Dataportal.Call call) {
        List<Region> found = new ArrayList<>();
        String search = call.text("search").trim().toLowerCase(Locale.GERMAN);
        if (call.has("gps")) {
            double lat = Double.parseDouble(call.text("latitude"));
            double lon = Double.parseDouble(call.text("longitude"));
            for (Region r : regions()) {
                if (r.distanceKm(lat, lon) <= r.radiusKm) found.add(r);
            }
            found.sort((a, b) -> Double.compare(a.distanceKm(lat, lon), b.distanceKm(lat, lon)));
        } else {
            for (Region r : regions()) {
                if (r.name.toLowerCase(Locale.GERMAN).contains(search)) found.add(r);
            }
        }
        StringBuilder out = new StringBuilder("<listOrganisation>");
        for (Region r : found) {
            out.append(Dataportal.empty("organisation", "name", r.name, "urlregister", r.registerUrl, "id", r.id,
                    "is_external", r.external, "listsToShowIn", r.lists, "assortmentDescr", r.assortment));
        }
        return out.append("</listOrganisation>").toString();
    }

    static JsonObject tariff(int kvp) throws Exception {
        if (!Dataportal.hasData("tariff_" + kvp + ".json")) {
            throw new Dataportal.Fault(1, "Für die Organisation " + kvp + " gibt es keinen Tarif.");
        }
        return JsonParser.parseString(new String(Dataportal.data("tariff_" + kvp + ".json"), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The active region of the request's device (the last it checked or downloaded a tariff of), null if none. */
    static Integer deviceRegion(Dataportal.Call call) {
        synchronized (DEVICE_REGIONS) {
            return DEVICE_REGIONS.get(call.device("deviceId"));
        }
    }

    private static void noteDeviceRegion(Dataportal.Call call, int kvp) {
        synchronized (DEVICE_REGIONS) {
            DEVICE_REGIONS.put(call.device("deviceId"), kvp);
        }
    }

    static String tariffVersion(Dataportal.Call call) throws Exception {
        int kvp = Integer.parseInt(call.attr("getVersion", "kvpId"));
        noteDeviceRegion(call, kvp);
        return Dataportal.empty("tarifVersionResponse", "autocomplete", 500, "kvp", kvp,
                "version", tariff(kvp).get("version").getAsString());
    }

    /** The DownloadProzess request names what it wants by its element. */
    static String download(Dataportal.Call call) throws Exception {
        Element what = call.content();
        String name = what == null ? "" : what.getNodeName();
        int kvp = what == null || what.getAttribute("kvpId").isEmpty() ? 0 : Integer.parseInt(what.getAttribute("kvpId"));
        switch (name) {
            case "downloadTarife":
                if (!what.getAttribute("kvpId").isEmpty()) noteDeviceRegion(call, kvp);
                region(kvp);
                return blob(new String(Dataportal.data("tariff_" + kvp + ".json"), StandardCharsets.UTF_8));
            case "downloadStyleInfo": {
                region(kvp);
                StringBuilder out = new StringBuilder("<stylingInfo>");
                for (String[] row : Dataportal.csv("style_" + kvp + ".csv")) out.append(Dataportal.el(row[0], row[1]));
                return out.append("</stylingInfo>").toString();
            }
            case "downloadLogo":
                return blob(Base64.getEncoder().encodeToString(logo(kvp,
                        Integer.parseInt(what.getAttribute("width")), Integer.parseInt(what.getAttribute("height")))));
            case "downloadTemplate":
            case "downloadVersionTemplate": {
                region(kvp);
                if (name.equals("downloadVersionTemplate")) {
                    return "<download>" + Dataportal.empty("versionTemplate", "version", tariff(kvp).get("version").getAsString()) + "</download>";
                }
                String html = Base64.getEncoder().encodeToString(Dataportal.data("template.html"));
                StringBuilder out = new StringBuilder("<download>");
                for (String pv : productVersions(tariff(kvp))) {
                    out.append(Dataportal.open("template", "pv", pv, "kvp", kvp)).append(html).append("</template>");
                }
                return out.append("</download>").toString();
            }
            case "downloadFileList": {
                String type = what.getAttribute("fileType");
                StringBuilder out = new StringBuilder("<download>");
                for (String[] f : files(kvp)) {
                    if (type.equals("*") || type.isEmpty() || type.equals(f[1])) {
                        out.append(Dataportal.empty("file", "name", f[0], "type", f[1], "date", f[2]));
                    }
                }
                return out.append("</download>").toString();
            }
            case "downloadFile": {
                for (String[] f : files(kvp)) {
                    if (f[0].equals(what.getAttribute("fileName")) && f[1].equals(what.getAttribute("fileType"))) {
                        return blob(Base64.getEncoder().encodeToString(Dataportal.data("files/" + kvp + "/" + f[0] + "." + f[1])));
                    }
                }
                throw new Dataportal.Fault(1, "Die Datei " + what.getAttribute("fileName") + " gibt es nicht.");
            }
            case "downloadStoerungsmeldung": {
                StringBuilder out = new StringBuilder("<download>");
                if (Dataportal.hasData("disruptions_" + kvp + ".csv")) {
                    for (String[] m : Dataportal.csv("disruptions_" + kvp + ".csv")) {
                        out.append("<message>").append(Dataportal.el("kvp", kvp)).append(Dataportal.el("dt", m[0]))
                                .append(Dataportal.el("msg", m[1])).append(Dataportal.el("url", m[2]))
                                .append(Dataportal.el("html_content", m[3])).append("</message>");
                    }
                }
                return out.append("</download>").toString();
            }
            default:
                throw new Dataportal.Fault(1, "Unbekannter Download: " + name);
        }
    }

    static String blob(String text) {
        return "<download>" + Dataportal.el("blob", text) + "</download>";
    }

    static List<String[]> files(int kvp) {
        return Dataportal.hasData("files_" + kvp + ".csv") ? Dataportal.csv("files_" + kvp + ".csv") : new ArrayList<>();
    }

    static Set<String> productVersions(JsonObject tariff) {
        Set<String> pvs = new LinkedHashSet<>();
        for (JsonElement item : tariff.getAsJsonObject("ts").getAsJsonArray("item")) {
            pvs.add(item.getAsJsonObject().get("pv").getAsString());
        }
        return pvs;
    }

    /** The region's logo: a PNG of the requested size in its header colour (darker than the header bar). */
    static byte[] logo(int kvp, int width, int height) throws IOException {
        Color colour = Color.GRAY;
        if (Dataportal.hasData("style_" + kvp + ".csv")) {
            for (String[] row : Dataportal.csv("style_" + kvp + ".csv")) {
                if (row[0].equals("headerColor")) colour = Color.decode(row[1]);
            }
        }
        return RoutePortal.pngBytes(colour, width, height);
    }

    static String organisationFeatures(Dataportal.Call call) throws Exception {
        Region r = region(Integer.parseInt(call.text("orgId").trim()));
        return "<fetchOrganisationFeaturesProcessResponse>" + Dataportal.el("isLogpayEnabled", r.logpay)
                + Dataportal.el("subscriptionsEnabled", r.subscriptions) + Dataportal.el("isPaypalEnabled", r.paypal)
                + "</fetchOrganisationFeaturesProcessResponse>";
    }

    /** The account's news not fetched yet (each is delivered once). */
    static String news(Dataportal.Call call) throws Exception {
        Dataportal.Account account = call.requireAccount();
        StringBuilder out = new StringBuilder("<manageNewsProzessResponse>");
        synchronized (account) {
            for (String[] n : account.news) {
                out.append("<news>").append(Dataportal.el("title", n[0])).append(Dataportal.el("text", n[1])).append("</news>");
            }
            account.news.clear();
        }
        return out.append("</manageNewsProzessResponse>").toString();
    }

    /**
     * The ticket store: plain "syncStore" gives the new (unconfirmed) tickets; getticketslist the
     * status of every ticket; gettickets every ticket; deleteticket removes one first.
     */
    static String syncTicketStore(Dataportal.Call call) throws Exception {
        Dataportal.Account account = call.requireAccount();
        StringBuilder out = new StringBuilder("<syncTicketResponse>");
        out.append(Dataportal.el("systemDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date())));
        synchronized (account) {
            if (call.has("deleteticket")) {
                account.tickets.remove(call.attr("deleteticket", "ticket"));
            }
            String name = account.data.get("firstName") == null ? account.data.getOrDefault("name", "")
                    : account.data.get("firstName") + " " + account.data.getOrDefault("name", "");
            if (!name.isEmpty()) out.append(Dataportal.el("nutzerName", name));
            if (account.data.containsKey("birthDate")) out.append(Dataportal.el("nutzerBirthDate", account.data.get("birthDate")));
            if (account.data.containsKey("kmType")) out.append(Dataportal.el("nutzerKMTyp", account.data.get("kmType")));
            if (!call.has("ticketsynchronization")) {
                out.append("<berechtigungen>");
                for (Dataportal.Ticket t : account.tickets.values()) {
                    if (!t.confirmed) out.append(t.xml);
                }
                out.append("</berechtigungen>");
            } else if (call.has("getticketslist")) {
                out.append("<ticketsynchronization><TicketsStatus>");
                for (Dataportal.Ticket t : account.tickets.values()) {
                    out.append(Dataportal.empty("ticket", "TicketId", t.id, "Status", t.status));
                }
                out.append("</TicketsStatus></ticketsynchronization>");
            } else {
                out.append("<ticketsynchronization><Tickets>");
                for (Iterator<Dataportal.Ticket> it = account.tickets.values().iterator(); it.hasNext(); ) {
                    out.append(it.next().xml);
                }
                out.append("</Tickets></ticketsynchronization>");
            }
        }
        return out.append("</syncTicketResponse>").toString();
    }
}
