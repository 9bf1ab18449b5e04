/*
 * Replacement server: the ticket shop's REST API (AppConfig.MentzTicketing_BaseUrl +
 * /rest/default/<version>/...) and the EFA date-type calendar (MentzTicketing_EfaCalendarUrl,
 * /efa/datetypes.csv), on the host shop.ticketing.example. Customers, catalogue and holidays come
 * from stubs/server/data/shop; tokens, carts, orders and credit live in memory.
 * Payment is a billing service, so it is not rebuilt: every customer starts without an active
 * payment method (getuserdata shows logpayState INACTIVE) and createorder and buycredit refuse
 * with 402 until a test calls activatePaymentForTest.
 */
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class TicketShop implements ReplacementServer.Endpoint {

    public static final String HOST = "shop.ticketing.example";

    /** One customer's state in the shop. */
    private static final class Customer {
        JsonObject profile;
        boolean paymentActive;
        String paymentStateTime = now();
        final Map<String, Integer> credits = new LinkedHashMap<>();
        final List<JsonObject> cart = new ArrayList<>();
        final JsonArray orders = new JsonArray();
    }

    private static final Map<String, Customer> CUSTOMERS = new LinkedHashMap<>();
    private static final Map<String, Customer> TOKENS = new HashMap<>();
    private static final AtomicLong TICKET_NUMBERS = new AtomicLong(System.currentTimeMillis() % 100000 * 1000);

    /** Marks the customer's payment method as active, as the billing service would after sign-up. */
    public static synchronized void activatePaymentForTest(String username) throws IOException {
        customers().get(username).paymentActive = true;
    }

    @Override
    public ReplacementServer.Reply handle(ReplacementServer.Request request) throws IOException {
        synchronized (TicketShop.class) {
            return answer(request);
        }
    }

    private static ReplacementServer.Reply answer(ReplacementServer.Request request) throws IOException {
        if (request.path.equals("/efa/datetypes.csv")) {
            return ReplacementServer.Reply.text("text/csv", calendar());
        }
        String path = request.path.replaceFirst("^/rest/default/[^/]+/", "");
        if (path.equals("integration/customer/token") && request.method.equals("POST")) {
            return signIn(request);
        }
        if (path.equals("mentz/listproducts")) {
            return request.method.equals("HEAD") ? new ReplacementServer.Reply(200, "application/json", new byte[0])
                    : ReplacementServer.Reply.text("application/json", catalogue().toString());
        }
        if (!path.startsWith("mentz/")) {
            return message(404, "Request does not match any route.");
        }
        Customer customer = TOKENS.get(bearer(request));
        if (customer == null) {
            return message(401, "The consumer isn't authorized to access %resources.");
        }
        switch (path) {
            case "mentz/getuserdata":
                return array(userData(customer));
            case "mentz/getusercredit":
                return array(credits(customer));
            case "mentz/addtocart":
                return addToCart(customer, body(request).getAsJsonArray("items"));
            case "mentz/createorder":
                return createOrder(customer);
            case "mentz/buycredit":
                return buyCredit(customer, body(request).getAsJsonObject("item"));
            case "mentz/usecredit":
                return useCredit(customer, body(request).getAsJsonArray("items"));
            case "mentz/listorders":
                return ReplacementServer.Reply.text("application/json", customer.orders.toString());
            default:
                return message(404, "Request does not match any route.");
        }
    }

    private static ReplacementServer.Reply signIn(ReplacementServer.Request request) throws IOException {
        JsonObject body = body(request);
        Customer customer = customers().get(string(body, "username"));
        if (customer == null || !string(customer.profile, "password").equals(string(body, "password"))) {
            return message(401, "The account sign-in was incorrect or your account is disabled temporarily.");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, customer);
        return ReplacementServer.Reply.text("application/json", new JsonPrimitive(token).toString());
    }

    private static JsonObject userData(Customer customer) {
        JsonObject user = new JsonObject();
        for (String field : new String[] {"customerId", "firstname", "lastname", "gender", "telephone"}) {
            user.add(field, customer.profile.get(field));
        }
        user.addProperty("logpayId", customer.paymentActive ? "LP" + string(customer.profile, "customerId") : "");
        user.add("addresses", customer.profile.get("addresses"));
        JsonObject logpay = new JsonObject();
        logpay.addProperty("logpayState", customer.paymentActive ? "ACTIVE" : "INACTIVE");
        logpay.addProperty("paymentMethod", customer.paymentActive ? "DIRECTDEBIT" : "");
        logpay.addProperty("paymentLabel", customer.paymentActive ? "SEPA direct debit" : "");
        logpay.addProperty("logpayStateTime", customer.paymentStateTime);
        logpay.addProperty("code", 0);
        user.add("logpay", logpay);
        return user;
    }

    /** The balance of every credit kind of the catalogue, 0 where none was bought. */
    private static JsonObject credits(Customer customer) throws IOException {
        JsonObject credits = new JsonObject();
        for (JsonElement product : catalogue()) {
            String chargeSku = string(product.getAsJsonObject(), "buyCreditsWithSku");
            if (chargeSku != null) {
                credits.addProperty(chargeSku, customer.credits.getOrDefault(chargeSku, 0));
            }
        }
        return credits;
    }

    /** Issues the tickets of the items; they stay in the cart until createorder pays for them. */
    private static ReplacementServer.Reply addToCart(Customer customer, JsonArray items) throws IOException {
        JsonArray tickets = issue(customer, items, false);
        if (tickets == null) {
            return message(400, "The product that was requested doesn't exist or its price changed.");
        }
        customer.cart.clear();
        for (JsonElement ticket : tickets) {
            customer.cart.add(ticket.getAsJsonObject());
        }
        return ReplacementServer.Reply.text("application/json", tickets.toString());
    }

    private static ReplacementServer.Reply createOrder(Customer customer) {
        if (customer.cart.isEmpty()) {
            return message(400, "The cart is empty.");
        }
        if (!customer.paymentActive) {
            customer.cart.clear();
            return message(402, "No active payment method.");
        }
        JsonObject confirmation = new JsonObject();
        confirmation.addProperty("orderedItems", customer.cart.size());
        for (JsonObject ticket : customer.cart) {
            addOrder(customer, ticket);
        }
        customer.cart.clear();
        return array(confirmation);
    }

    private static ReplacementServer.Reply buyCredit(Customer customer, JsonObject item) throws IOException {
        for (JsonElement element : catalogue()) {
            JsonObject product = element.getAsJsonObject();
            if (string(item, "sku").equals(string(product, "buyCreditsWithSku"))) {
                if (!customer.paymentActive) {
                    return message(402, "No active payment method.");
                }
                int packs = item.get("qty").getAsInt();
                customer.credits.merge(string(item, "sku"), packs * product.get("creditsToAdd").getAsInt(), Integer::sum);
                JsonObject confirm = new JsonObject();
                confirm.addProperty("confirm", "1");
                return array(confirm);
            }
        }
        return message(400, "The product that was requested doesn't exist.");
    }

    /** Issues the tickets at once, paid with the credit of the product's kind. */
    private static ReplacementServer.Reply useCredit(Customer customer, JsonArray items) throws IOException {
        Map<String, Integer> needed = new HashMap<>();
        for (JsonElement item : items) {
            JsonObject[] found = find(item.getAsJsonObject());
            String chargeSku = found == null ? null : string(found[0], "buyCreditsWithSku");
            if (chargeSku == null) {
                return message(400, "The product that was requested can't be paid with credit.");
            }
            int count = found[1].has("numcredits") ? found[1].get("numcredits").getAsInt() : 0;
            needed.merge(chargeSku, count * item.getAsJsonObject().get("qty").getAsInt(), Integer::sum);
        }
        for (Map.Entry<String, Integer> need : needed.entrySet()) {
            if (customer.credits.getOrDefault(need.getKey(), 0) < need.getValue()) {
                return message(400, "Not enough credit.");
            }
        }
        JsonArray tickets = issue(customer, items, true);
        for (Map.Entry<String, Integer> need : needed.entrySet()) {
            customer.credits.merge(need.getKey(), -need.getValue(), Integer::sum);
        }
        for (JsonElement ticket : tickets) {
            addOrder(customer, ticket.getAsJsonObject());
        }
        return ReplacementServer.Reply.text("application/json", tickets.toString());
    }

    /** One ticket per quantity of each item, or null when an item names no product or another price. */
    private static JsonArray issue(Customer customer, JsonArray items, boolean paidWithCredit) throws IOException {
        JsonArray tickets = new JsonArray();
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            JsonObject[] found = find(item);
            if (found == null || (!paidWithCredit
                    && Math.abs(found[1].get("price").getAsFloat() - item.get("brutto_price").getAsFloat()) > 0.005)) {
                return null;
            }
            JsonObject child = found[1];
            for (int i = 0; i < item.get("qty").getAsInt(); i++) {
                String ticketId = String.valueOf(TICKET_NUMBERS.incrementAndGet());
                JsonArray additional = new JsonArray();
                additional.add(labelled("ticketId", ticketId));
                if (item.has("custom_options")) {
                    for (JsonElement option : item.getAsJsonArray("custom_options")) {
                        additional.add(labelled(string(option.getAsJsonObject(), "key"), string(option.getAsJsonObject(), "value")));
                    }
                }
                JsonObject ticketData = new JsonObject();
                ticketData.add("name", child.get("name"));
                ticketData.add("sku", child.get("sku"));
                ticketData.addProperty("price", String.format(java.util.Locale.US, "%.2f", child.get("price").getAsFloat()));
                ticketData.addProperty("description", child.has("description") ? string(child, "description") : "");
                ticketData.add("additionalData", additional);
                JsonObject user = new JsonObject();
                user.addProperty("name", string(customer.profile, "firstname") + " " + string(customer.profile, "lastname"));
                user.add("gender", customer.profile.get("gender"));
                user.add("dob", customer.profile.get("dob"));
                JsonObject ticket = new JsonObject();
                ticket.addProperty("barcode", java.util.Base64.getEncoder().encodeToString(
                        (ticketId + "|" + string(child, "sku") + "|" + string(customer.profile, "customerId")).getBytes(StandardCharsets.UTF_8)));
                ticket.addProperty("transactionTime", now());
                ticket.add("ticketData", ticketData);
                ticket.add("userData", user);
                tickets.add(ticket);
            }
        }
        return tickets;
    }

    private static void addOrder(Customer customer, JsonObject ticket) {
        JsonObject order = new JsonObject();
        order.add("createdat", ticket.get("transactionTime"));
        JsonArray products = new JsonArray();
        products.add(ticket.get("ticketData"));
        order.add("products", products);
        customer.orders.add(order);
    }

    /** {parent, child} for the item's sku, or null. */
    private static JsonObject[] find(JsonObject item) throws IOException {
        for (JsonElement parent : catalogue()) {
            for (JsonElement child : parent.getAsJsonObject().getAsJsonArray("child_products")) {
                if (string(child.getAsJsonObject(), "sku").equals(string(item, "sku"))) {
                    return new JsonObject[] {parent.getAsJsonObject(), child.getAsJsonObject()};
                }
            }
        }
        return null;
    }

    /** yyyy-MM-dd;N for the last 7 and the next 400 days: 1 weekday, 2 Saturday, 3 Sunday or holiday. */
    private static String calendar() throws IOException {
        List<String> holidays = new ArrayList<>();
        for (String[] f : RoutePortal.rows("shop/holidays.txt")) {
            holidays.add(f[0]);
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, -7);
        StringBuilder csv = new StringBuilder();
        for (int i = 0; i < 407; i++, date.add(Calendar.DAY_OF_MONTH, 1)) {
            String text = day.format(date.getTime());
            int weekday = date.get(Calendar.DAY_OF_WEEK);
            int type = weekday == Calendar.SUNDAY || holidays.contains(text.substring(5)) ? 3 : weekday == Calendar.SATURDAY ? 2 : 1;
            csv.append(text).append(';').append(type).append('\n');
        }
        return csv.toString();
    }

    private static Map<String, Customer> customers() throws IOException {
        if (CUSTOMERS.isEmpty()) {
            for (JsonElement profile : parse(ReplacementServer.data("shop/customers.json")).getAsJsonArray()) {
                Customer customer = new Customer();
                customer.profile = profile.getAsJsonObject();
                CUSTOMERS.put(string(customer.profile, "username"), customer);
            }
        }
        return CUSTOMERS;
    }

    private static JsonArray catalogue() throws IOException {
        return parse(ReplacementServer.data("shop/products.json")).getAsJsonArray();
    }

    private static String bearer(ReplacementServer.Request request) {
        String header = request.header("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
    }

    private static JsonObject body(ReplacementServer.Request request) {
        return parse(request.body).getAsJsonObject();
    }

    private static JsonElement parse(byte[] bytes) {
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
    }

    private static String string(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject labelled(String label, String value) {
        JsonObject entry = new JsonObject();
        entry.addProperty("label", label);
        entry.addProperty("value", value);
        return entry;
    }

    private static ReplacementServer.Reply array(JsonObject element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return ReplacementServer.Reply.text("application/json", array.toString());
    }

    private static ReplacementServer.Reply message(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        return new ReplacementServer.Reply(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
