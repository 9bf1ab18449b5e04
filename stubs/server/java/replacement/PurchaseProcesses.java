/*
 * Replacement server, dataportal: the processes of the ticketing library's ticket purchase, ticket
 * list and entitlement screens, and the entitlement upload (POST /portals/entitlement). Prices
 * come from stubs/server/data/buy/prices.csv and the selection the request carries, in the region
 * whose tariff the request's device checked or downloaded last; top sellers
 * from the region's centre and radius (organisations.csv) and its tariff's areas.
 * The billing services (mobile-operator billing, stored payment methods, LogPay, PayPal, the direct
 * card authorisation) are not rebuilt: this stand-in answers unpaid, so every purchase is refused,
 * unless a test's own call approvePaymentForTest(...) approves one payment of an account (its uid)
 * or one PayPal nonce.
 * The SMS that would carry a requested PIN is kept in sentPin(mobile). The direct payment methods
 * each region offers are in stubs/server/data/buy/direct_payments.csv; stored payment methods are
 * the account processes' (answered here as "none" only where those are not registered).
 */
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;


/**
 * Answers the purchase, ticket and entitlement processes from local CSV and tariff JSON files.
 * Ticket IDs, codes and barcodes are built from a counter and MD5 hashes of the ID and uid. Every
 * payment is treated as unpaid unless a test has approved it beforehand, and PINs are generated
 * locally and kept in memory rather than sent.
 */
public final class PurchaseProcesses {

    private static final Set<String> APPROVED = new HashSet<>();
    private static final Map<String, String> SENT_PINS = new HashMap<>();
    private static int nextTicket = 700001;

    private PurchaseProcesses() {
    }

    static void register() {
        Dataportal.process("generic.PreisAuskunftProzess", PurchaseProcesses::price);
        Dataportal.process("generic.PreisstufenAuskunftProzess", PurchaseProcesses::priceLevels);
        Dataportal.process("generic.TicketErwerbsProzess", PurchaseProcesses::purchase);
        Dataportal.process("logpay.LogpayTicketPurchaseProcess", PurchaseProcesses::purchase);
        Dataportal.process("paypal.PaypalTicketPurchaseProcess", PurchaseProcesses::purchase);
        Dataportal.process("generic.TicketBestaetigungProzess", PurchaseProcesses::confirm);
        Dataportal.process("web.ManageTicketsProzess", PurchaseProcesses::storno);
        // the card authorisation of a direct payment: unpaid (a response code the app refuses)
        Dataportal.process("generic.DirektPaymentProcess", c -> "<direktPaymentResponse>" + Dataportal.el("responseCode", 2)
                + Dataportal.el("responseData", "Die Karte wurde nicht belastet.") + "</direktPaymentResponse>");
        Dataportal.process("web.RequestPINProcess", PurchaseProcesses::requestPin);
        Dataportal.process("web.FetchOrgDirectPaymentProcess", PurchaseProcesses::directPayments);
        Dataportal.process("web.FetchUserDirectPaymentProcess", c -> {
            c.requireAccount();
            return directPayments(c);
        });
        if (!Dataportal.hasProcess("web.FetchPaymentMethodsProcess")) {
            // the account processes answer it with the stored methods; without them: none stored
            Dataportal.process("web.FetchPaymentMethodsProcess", c -> {
                c.requireAccount();
                return "<fetchPaymentMethodsResponse>" + Dataportal.el("accountBalanceValue", "0,00")
                        + Dataportal.el("containsDDMethod", false) + Dataportal.el("containsPPMethod", false)
                        + "</fetchPaymentMethodsResponse>";
            });
        }
        Dataportal.process("web.GetEntitlementStatusProcess", PurchaseProcesses::entitlement);
        Dataportal.process("web.DeleteEntitlementProcess", c -> {
            Dataportal.Account account = c.requireAccount();
            synchronized (account) {
                account.data.remove("entitlement");
            }
            return entitlement(c);
        });
        Dataportal.process("generic.GisServiceProcess", PurchaseProcesses::topSellers);
        // images of the route and validity-region carousels; every other download as before
        Dataportal.process("generic.DownloadProzess", c -> c.has("downloadImage") ? image(c)
                : c.has("downloadImageCregionList") ? regionImages(c) : StartupProcesses.download(c));
        ReplacementServer.route("*", "/portals/entitlement", PurchaseProcesses::upload);
    }

    /** The billing stand-in approves one payment: of the account with this uid, or this PayPal nonce. */
    public static void approvePaymentForTest(String uidOrNonce) {
        synchronized (APPROVED) {
            APPROVED.add(uidOrNonce);
        }
    }

    /** Whether a test approved a payment of this account (uid) or this nonce, not yet used. */
    static boolean isApproved(String uidOrNonce) {
        synchronized (APPROVED) {
            return APPROVED.contains(uidOrNonce);
        }
    }

    /** The PIN the SMS of a PIN request would have carried to this number; null if none was sent. */
    public static String sentPin(String mobile) {
        synchronized (SENT_PINS) {
            return SENT_PINS.get(mobile);
        }
    }

    /** Price in cents of the selection in the request; a Fault when the tariff has none for it. */
    static int cents(Dataportal.Call call) throws Dataportal.Fault {
        int kvp = kvp(call);
        // without a price level in the selection: the level of the route chosen in the wizard
        String level = call.text("route").replaceAll("(?s).*<preisstufe>([0-9]+)</preisstufe>.*", "$1");
        int ts = number(call, "ts", level.matches("[0-9]+") ? Integer.parseInt(level) : 0);
        int time = number(call, "time", 0);
        Integer adult = null;
        Map<Integer, Integer> percent = new HashMap<>();
        for (String[] row : csv("prices.csv")) {
            if (Integer.parseInt(row[1]) != kvp) continue;
            if (row[0].equals("price") && Integer.parseInt(row[2]) == ts && Integer.parseInt(row[3]) == time) {
                adult = Integer.parseInt(row[4]);
            } else if (row[0].equals("user")) {
                percent.put(Integer.parseInt(row[2]), Integer.parseInt(row[3]));
            }
        }
        if (adult == null) {
            throw new Dataportal.Fault(1, "Für diese Auswahl gibt es keinen Preis.");
        }
        // passenger counts (<users><user type count/>) or one passenger of the chosen type
        org.w3c.dom.NodeList users = call.data.getElementsByTagName("user");
        int total = 0;
        for (int i = 0; i < users.getLength(); i++) {
            org.w3c.dom.Element u = (org.w3c.dom.Element) users.item(i);
            if (!u.getAttribute("type").isEmpty()) {
                total += adult * percent.getOrDefault(Integer.parseInt(u.getAttribute("type")), 100) / 100
                        * Integer.parseInt(u.getAttribute("count"));
            }
        }
        return total > 0 ? total : adult * percent.getOrDefault(number(call, "user", 1), 100) / 100;
    }

    static String price(Dataportal.Call call) throws Exception {
        int cents = cents(call);
        int fee = fee(kvp(call));
        return "<preisAuskunftProzessResponse>" + Dataportal.el("available", true) + Dataportal.el("preis", euro(cents))
                + Dataportal.el("servicefee_mno", euro(fee)) + Dataportal.el("total_price", euro(cents))
                + Dataportal.el("waehrung", "EUR") + Dataportal.el("vfdtext", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()))
                + Dataportal.el("tarifinfo", "Gültig im gewählten Geltungsbereich.#br#Nicht übertragbar.")
                + "</preisAuskunftProzessResponse>";
    }

    /** One route per price level of the tariff, from the requested start to the destination. */
    static String priceLevels(Dataportal.Call call) throws Exception {
        // one field each (ortHstVon), or the place and the stop apart (ortVon, hstVon)
        String from = (call.text("ortHstVon") + " " + call.text("ortVon") + " " + call.text("hstVon")).trim();
        String to = (call.text("ortHstNach") + " " + call.text("ortNach") + " " + call.text("hstNach")).trim();
        if (from.isEmpty() || to.isEmpty()) {
            throw new Dataportal.Fault(1, "Bitte Start und Ziel angeben.");
        }
        JsonArray levels = tariff(Integer.parseInt(call.text("orgId"))).getAsJsonObject("ts").getAsJsonArray("item");
        StringBuilder out = new StringBuilder("<psaProzessResponse><routen>");
        for (int i = 0; i < levels.size(); i++) {
            String name = levels.get(i).getAsJsonObject().get("name").getAsString();
            out.append("<route>").append(Dataportal.el("ortHstVon", from)).append(Dataportal.el("ortHstNach", i == 0 ? to : to + "#" + name))
                    .append(Dataportal.el("bezeichnung", name)).append(Dataportal.el("beschreibung", from + " - " + to))
                    .append(Dataportal.el("preisstufe", i + 1)).append(Dataportal.el("image", "images/route_" + (i + 1) + ".png"))
                    .append("</route>");
        }
        return out.append("</routen></psaProzessResponse>").toString();
    }

    /** A purchase: refused unless the billing stand-in was told (by a test) that this payment is made. */
    static String purchase(Dataportal.Call call) throws Exception {
        Dataportal.Account account = call.requireAccount();
        int cents = cents(call);
        String nonce = call.text("nonce");
        synchronized (APPROVED) {
            // Removing the entry uses up the approval, so each approvePaymentForTest call lets
            // exactly one purchase through for that uid or nonce.
            if (!APPROVED.remove(nonce.isEmpty() ? account.uid : nonce)) {
                throw new Dataportal.Fault(20, "Die Zahlung wurde nicht bestätigt. Es wurde kein Ticket gekauft.");
            }
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        long now = System.currentTimeMillis();
        String id;
        synchronized (PurchaseProcesses.class) {
            id = String.valueOf(nextTicket++);
        }
        int kvp = kvp(call);
        // the security feature: control code, control medium, code word, signature (one a line)
        String security = Dataportal.md5(id + account.uid).substring(0, 16) + "\n" + account.data.getOrDefault("kmType", "-")
                + "\n" + "HTD " + id + "\n" + Dataportal.md5(account.uid + id);
        String xml = "<berechtigung>" + Dataportal.el("ticketID", id) + Dataportal.el("sekundaerKvp", kvp) + Dataportal.el("pv", 1)
                + Dataportal.el("gebietsGueltigkeit", number(call, "area", 1)) + Dataportal.el("zeitGueltigkeit", number(call, "time", 1))
                + Dataportal.el("nutzerTyp", number(call, "user", 1)) + Dataportal.el("komfort", number(call, "comf", 1))
                + Dataportal.el("qualitaet", number(call, "qual", 1)) + Dataportal.el("sicherheitsMerkmal", security)
                + Dataportal.el("beschreibung", "Ticket " + id) + Dataportal.el("formattedPreis", euro(cents) + " EUR")
                + Dataportal.el("barcode", Base64.getEncoder().encodeToString(("HTD" + id + account.uid).getBytes(StandardCharsets.UTF_8)))
                + Dataportal.el("status", 0) + Dataportal.el("berechtigungsDate", f.format(new Date(now)))
                + Dataportal.el("gueltigkeitsBeginn", f.format(new Date(now)))
                + Dataportal.el("gueltigkeitsEnde", f.format(new Date(now + 24 * 3600 * 1000L)))
                + Dataportal.el("endeStorno", f.format(new Date(now + 3600 * 1000L))) + "</berechtigung>";
        synchronized (account) {
            account.tickets.put(id, new Dataportal.Ticket(id, kvp, xml));
        }
        return "<ticketErwerbsProzessResponse>" + Dataportal.el("preis", euro(cents)) + Dataportal.el("waehrung", "EUR")
                + "<berechtigungen>" + xml + "</berechtigungen></ticketErwerbsProzessResponse>";
    }

    static String confirm(Dataportal.Call call) {
        Dataportal.Account account = call.account;
        Dataportal.Ticket ticket = account == null ? null : account.tickets.get(call.text("confirmTicket"));
        if (ticket != null) ticket.confirmed = true;
        return "<ticketBestaetigungResponse/>";
    }

    /** Cancels a ticket of the signed-in account (the PIN is checked) before its cancel end. */
    static String storno(Dataportal.Call call) throws Exception {
        Dataportal.Account account = call.requireAccount();
        String id = call.text("ticket");
        synchronized (account) {
            Dataportal.Ticket ticket = account.tickets.get(id);
            if (ticket == null) {
                throw new Dataportal.Fault(1, "Das Ticket " + id + " gibt es nicht.");
            }
            String end = ticket.xml.replaceAll("(?s).*<endeStorno>([^<]*)</endeStorno>.*", "$1");
            if (!end.equals(ticket.xml) && new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(end).before(new Date())) {
                throw new Dataportal.Fault(1, "Das Ticket kann nicht mehr storniert werden.");
            }
            account.tickets.remove(id);
        }
        return "<stornoBestaetigung>" + Dataportal.el("ticket", id) + "</stornoBestaetigung>";
    }

    /**
     * A PIN by SMS for mobile-operator billing: for a valid number in a region that offers it the
     * account is created (or gets a new PIN) and the result is PIN_SENT, else the refusal's code.
     */
    static String requestPin(Dataportal.Call call) throws Exception {
        String mobile = call.text("mob").trim();
        String result;
        if (!mobile.matches("\\+?[0-9]{8,15}")) {
            result = "INVALID_MOBILE_NUMBER";
        } else if (!directPayments(call.text("kvp").trim()).contains("DIRECT_PAYMENT_MNO")) {
            result = "UNSUPPORTED_MNO_BILLING_ORGANIZATION";
        } else {
            String pin = String.format("%04d", new java.security.SecureRandom().nextInt(10000));
            Dataportal.Account account = Dataportal.account(mobile, pin);
            account.pinMd5 = Dataportal.md5(pin);
            synchronized (SENT_PINS) {
                SENT_PINS.put(mobile, pin);
            }
            result = "PIN_SENT";
        }
        return "<requestPINProcessResponse>" + Dataportal.el("result", result) + "</requestPINProcessResponse>";
    }

    /** The direct payment methods the region offers (direct_payments.csv). */
    static String directPayments(Dataportal.Call call) {
        StringBuilder out = new StringBuilder("<directPaymentMethods>");
        for (String type : directPayments(call.text("orgId").trim())) out.append("<").append(type).append("/>");
        return out.append("</directPaymentMethods>").toString();
    }

    private static java.util.List<String> directPayments(String region) {
        for (String[] row : csv("direct_payments.csv")) {
            if (row[0].equals(region)) return java.util.Arrays.asList(row[1].trim().split(" +"));
        }
        return new java.util.ArrayList<>();
    }

    static String entitlement(Dataportal.Call call) throws Exception {
        Dataportal.Account account = call.requireAccount();
        String status;
        synchronized (account) {
            status = account.data.getOrDefault("entitlement", "MISSING");
        }
        return "<getEntitlementInfoProcessResponse>" + Dataportal.el("status", status)
                + Dataportal.el("canBuy", status.equals("ACTIVE")) + "</getEntitlementInfoProcessResponse>";
    }

    /** The tariff's areas (quality 1) when the position lies within the region's radius. */
    static String topSellers(Dataportal.Call call) throws Exception {
        int kvp = Integer.parseInt(call.attr("gisQueryTopSeller", "kvpId"));
        double lat = Double.parseDouble(call.attr("gisQueryTopSeller", "lat"));
        double lon = Double.parseDouble(call.attr("gisQueryTopSeller", "lon"));
        StringBuilder out = new StringBuilder("<gis>");
        for (String[] org : Dataportal.csv("organisations.csv")) {
            if (Integer.parseInt(org[0]) == kvp && km(lat, lon, Double.parseDouble(org[3]), Double.parseDouble(org[4])) <= Double.parseDouble(org[5])) {
                JsonArray areas = tariff(kvp).getAsJsonObject("area").getAsJsonArray("item");
                for (int i = 0; i < areas.size(); i++) out.append(Dataportal.empty("zone", "area", i + 1, "qual", 1));
            }
        }
        return out.append("</gis>").toString();
    }

    static String regionImages(Dataportal.Call call) throws Exception {
        String region = call.attr("downloadImageCregionList", "regionName");
        StringBuilder out = new StringBuilder("<download>");
        for (String[] org : Dataportal.csv("organisations.csv")) {
            if (org[1].equals(region) || org[0].equals(region)) {
                JsonArray areas = tariff(Integer.parseInt(org[0])).getAsJsonObject("area").getAsJsonArray("item");
                for (int i = 0; i < areas.size(); i++) {
                    out.append(Dataportal.empty("image", "fileName", "images/region_" + org[0] + "_" + (i + 1) + ".png",
                            "regionName", areas.get(i).getAsJsonObject().get("name").getAsString()));
                }
            }
        }
        return out.append("</download>").toString();
    }

    /** A one-colour PNG (a colour per file name) for any image name the carousels ask for. */
    static String image(Dataportal.Call call) throws Exception {
        String name = call.attr("downloadImage", "fileName");
        Color colour = new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f));
        return StartupProcesses.blob(Base64.getEncoder().encodeToString(RoutePortal.pngBytes(colour, 120, 80)));
    }

    /**
     * The entitlement upload: a multipart form with alias, scode (the PIN or its MD5), ticketType,
     * kvp and up to 5 files (PDF, JPEG or PNG, 5 MB each). Accepted files put the proof in check.
     */
    static ReplacementServer.Reply upload(ReplacementServer.Request request) {
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        String boundary = body.substring(0, Math.max(0, body.indexOf("\r\n")));
        Map<String, String> fields = new HashMap<>();
        int files = 0;
        for (String part : boundary.isEmpty() ? new String[0] : body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            String name = head.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=")) {
                files++;
                boolean known = content.startsWith("%PDF") || content.startsWith("\u00ff\u00d8\u00ff") || content.startsWith("\u0089PNG");
                if (!known || content.length() > 5 * 1024 * 1024) {
                    return new ReplacementServer.Reply(415, "text/plain", "Nur PDF, JPG oder PNG bis 5 MB.".getBytes(StandardCharsets.UTF_8));
                }
            } else {
                fields.put(name, content);
            }
        }
        Dataportal.Account account = Dataportal.accountByAlias(fields.getOrDefault("alias", ""));
        String scode = fields.getOrDefault("scode", "");
        if (account == null || !(account.pinMd5.equalsIgnoreCase(scode) || account.pinMd5.equals(Dataportal.md5(scode)))) {
            return new ReplacementServer.Reply(403, "text/plain", "Anmeldung fehlgeschlagen.".getBytes(StandardCharsets.UTF_8));
        }
        if (files == 0 || files > 5) {
            return new ReplacementServer.Reply(400, "text/plain", "1 bis 5 Dateien.".getBytes(StandardCharsets.UTF_8));
        }
        synchronized (account) {
            // the proof waits for the operator's check (account data "entitlement")
            account.data.put("entitlement", "INCHECK");
        }
        return ReplacementServer.Reply.text("text/plain", "OK");
    }

    private static int kvp(Dataportal.Call call) {
        // the region the request names, else (price and purchase requests name none) the active
        // region of the device in the request's envelope, else the signed-in account's organisation
        String kvp = call.text("kvp");
        if (kvp.matches("[0-9]+")) return Integer.parseInt(kvp);
        Integer region = StartupProcesses.deviceRegion(call);
        if (region != null) return region;
        return call.account != null ? call.account.orgId : 0;
    }

    private static int number(Dataportal.Call call, String tag, int absent) {
        String text = call.text(tag).trim();
        return text.matches("[0-9]+") ? Integer.parseInt(text) : absent;
    }

    private static int fee(int kvp) {
        for (String[] row : csv("prices.csv")) {
            if (row[0].equals("fee") && Integer.parseInt(row[1]) == kvp) return Integer.parseInt(row[2]);
        }
        return 0;
    }

    private static java.util.List<String[]> csv(String name) {
        java.util.List<String[]> rows = new java.util.ArrayList<>();
        try {
            for (String line : new String(ReplacementServer.data("buy/" + name), StandardCharsets.UTF_8).split("\r?\n")) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) rows.add(line.split(";", -1));
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    private static JsonObject tariff(int kvp) throws Exception {
        return JsonParser.parseString(new String(Dataportal.data("tariff_" + kvp + ".json"), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String euro(int cents) {
        return String.format("%d,%02d", cents / 100, cents % 100);
    }

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
