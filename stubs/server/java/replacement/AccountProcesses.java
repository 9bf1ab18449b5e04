/*
 * Replacement server, dataportal: the customer-account processes of the ticketing library (login,
 * registration, PIN, personal data, payment methods, subscription texts) and the subscription
 * REST call, over the core's accounts (Dataportal), seeded from stubs/server/data/accounts/
 * accounts.csv; registration adds to them. The SMS gateway that would carry a new PIN to the
 * phone is an outbox here (sentPin); the LogPay payment form is a page of this server that ends
 * cancelled, and PayPal approves nothing, unless a test's own call (approvePaymentsForTest) lets
 * the next form confirm and a PayPal method be stored.
 */
package replacement;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static replacement.Dataportal.el;

/**
 * Answers the ticketing portal's account processes from in-memory accounts. register() reads
 * accounts.csv, where rows marked "Q" become control questions and other rows seed accounts, then
 * binds one handler per process name plus two HTTP routes, so it must run before any call arrives.
 * The handlers share each account's data map, the PENDING payment forms, the approvePayments flag
 * and the counter next. Payment methods live as one string in the account's data; handlers parse
 * it with methods(), change the list and write it back with setMethods() while holding the
 * account's lock.
 */
public final class AccountProcesses {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
    private static final Map<String, String> OUTBOX = new ConcurrentHashMap<>();
    private static final Map<String, String> QUESTIONS = new LinkedHashMap<>();
    /** Payment forms under way: kundeId -> {uid, type}. */
    private static final Map<String, String[]> PENDING = new ConcurrentHashMap<>();
    private static volatile boolean approvePayments;
    private static int next = 100;

    private AccountProcesses() {
    }

    static void register() {
        for (String[] f : rows("accounts/accounts.csv")) {
            if (f[0].equals("Q")) {
                QUESTIONS.put(f[1], f[2]);
                continue;
            }
            Dataportal.Account a = Dataportal.account(f[0], f[1]);
            a.orgId = Integer.parseInt(f[2]);
            String[] keys = {"agbs", "question", "answer", "salutation", "firstName", "name", "birthDate", "email", "balance", "methods"};
            for (int i = 0; i < keys.length; i++) a.data.put(keys[i], f[3 + i]);
        }
        Dataportal.process("generic.FreischaltenProzess", AccountProcesses::login);
        Dataportal.process("generic.FetchControlQuestionProcess", call -> {
            StringBuilder sb = new StringBuilder("<controlQuestionResponse>");
            QUESTIONS.forEach((id, text) -> sb.append("<question>").append(el("id", id)).append(el("value", text)).append("</question>"));
            return sb.append("</controlQuestionResponse>").toString();
        });
        Dataportal.process("web.NewRegisterProcess", AccountProcesses::newRegister);
        Dataportal.process("web.RegisterProzess", AccountProcesses::registerProzess);
        Dataportal.process("web.RetrieveNewPinProzess", AccountProcesses::retrieveNewPin);
        Dataportal.process("generic.ChangePinProzess", call -> {
            Dataportal.Account a = call.requireAccount();
            // The PIN hash is taken as sent and only lowercased; its length and form are not
            // checked.
            a.pinMd5 = call.text("changePin").toLowerCase();
            return el("changePinResponse", "true");
        });
        Dataportal.process("generic.GetKontostandProzess", call ->
                el("getKontostandProzessResponse", signedIn(call).data.getOrDefault("balance", "0,00") + " EUR"));
        Dataportal.process("generic.ChangeUserDataProcess", AccountProcesses::changeUserData);
        Dataportal.process("web.SetCustomerProcess", AccountProcesses::setCustomer);
        Dataportal.process("web.CheckCustomerRegisteredProcess", call -> "<checkCustomerRegisteredProcessResponse>"
                + el("result", methods(signedIn(call)).isEmpty() ? "NOT_REGISTERED" : "OK") + "</checkCustomerRegisteredProcessResponse>");
        Dataportal.process("web.CheckUserCompletedProcess", call -> {
            Dataportal.Account a = signedIn(call);
            return "<checkUserCompletedProcessResponse>"
                    + el("userCompleted", a.data.getOrDefault("email", "").isEmpty() || a.data.getOrDefault("birthDate", "").isEmpty() ? "NOT_COMPLETED" : "OK")
                    + el("addressCompleted", a.data.getOrDefault("address", "").isEmpty() ? "NOT_COMPLETED" : "OK")
                    + "</checkUserCompletedProcessResponse>";
        });
        Dataportal.process("web.FetchPaymentMethodsProcess", call -> paymentMethods(signedIn(call)));
        Dataportal.process("web.DeletePaymentMethodProcess", call -> {
            Dataportal.Account a = signedIn(call);
            synchronized (a) {
                List<String[]> list = methods(a);
                if (!list.removeIf(m -> m[0].equals(call.text("paymentMethodId")))) {
                    throw new Dataportal.Fault(1, "Zahlungsart nicht gefunden");
                }
                setMethods(a, list);
            }
            return el("deletePaymentMethodProcessResponse", "true");
        });
        Dataportal.process("logpay.SelectFavoritePaymentMethodProcess", call -> {
            Dataportal.Account a = signedIn(call);
            synchronized (a) {
                List<String[]> list = methods(a);
                for (String[] m : list) m[2] = String.valueOf(m[0].equals(call.text("paymentMethodId")));
                setMethods(a, list);
            }
            return el("selectFavoritePaymentMethodProcessResponse", "true");
        });
        Dataportal.process("web.AddPaymentMethodProcess", call -> paymentForm(call, "addPaymentMethodProcessResponse"));
        Dataportal.process("logpay.CheckoutCustomerMethodProcess", call -> paymentForm(call, "checkoutCustomerMethodProcessResponse"));
        Dataportal.process("logpay.CancelCustomerProcess", call -> {
            signedIn(call);
            PENDING.remove(call.text("kundeId"));
            return el("cancelCustomerProcessResponse", "true");
        });
        Dataportal.process("generic.ConfirmCustomerProcess", call -> {
            Dataportal.Account a = signedIn(call);
            String[] p = PENDING.remove(call.text("kundeId"));
            // PENDING.remove runs before the uid check, so a form that belongs to another account
            // is consumed as well as refused.
            if (p == null || !p[0].equals(a.uid)) throw new Dataportal.Fault(1, "Zahlungsart nicht bestätigt");
            synchronized (a) {
                List<String[]> list = methods(a);
                // The new method's id comes from the shared counter, e.g. "PM101", and never from
                // the ids already in the list.
                list.add(new String[]{"PM" + (next++), p[1], "false"});
                setMethods(a, list);
            }
            return el("confirmCustomerProcessResponse", "true");
        });
        Dataportal.process("paypal.GenerateClientTokenProcess", call ->
                "<generateClientTokenProcessResponse>" + el("token", "ct-" + signedIn(call).uid + "-" + (next++)) + "</generateClientTokenProcessResponse>");
        Dataportal.process("web.FetchSubscriptionTextsProcess", call -> {
            signedIn(call);
            // Every signed-in account gets the same two fixed texts.
            return "<fetchSubscriptionTextsProcessResponse>" + el("introText", "Verbinden Sie Ihr Abonnement mit der App.")
                    + el("infoText", "Die Kartennummer steht auf Ihrer Chipkarte.") + "</fetchSubscriptionTextsProcessResponse>";
        });
        ReplacementServer.route("www.tickets.example", "/logpay/form", request ->
                ReplacementServer.Reply.text("text/html", form(request.param("kundeId", ""))));
        ReplacementServer.route("api.tickets.example", "/subscriptions/", request ->
                ReplacementServer.Reply.text("application/json", activateSubscription(request.header("Authorization"), request.bodyText())));
    }

    /** The last PIN the portal sent by SMS to this number (registration, forgotten PIN). */
    public static String sentPin(String mobile) {
        return OUTBOX.get(mobile);
    }

    /** Lets the next payment forms confirm instead of cancel: only a test calls this. */
    public static void approvePaymentsForTest(boolean approve) {
        approvePayments = approve;
    }

    // ---- login and registration

    /** generic.FreischaltenProzess: mobile number (alias) and the PIN's MD5 unlock the account. */
    private static String login(Dataportal.Call call) throws Dataportal.Fault {
        Dataportal.Account a = call.account;
        if (a == null || call.scodeType != 2 || !a.pinMd5.equalsIgnoreCase(call.scode)) {
            throw new Dataportal.Fault(3, "Rufnummer oder PIN falsch.");
        }
        return "<nutzerFreischalten>" + el("freischaltCode", a.uid) + el("cryptoKey", a.key) + el("orgId", a.orgId)
                + el("agbs", a.data.getOrDefault("agbs", "1")) + "</nutzerFreischalten>";
    }

    private static String newRegister(Dataportal.Call call) throws Dataportal.Fault {
        String mobile = call.text("mobilePhone").trim();
        if (mobile.isEmpty() || call.text("name").isBlank() || call.text("surname").isBlank() || call.text("birthDate").isBlank()) {
            throw new Dataportal.Fault(1, "Bitte füllen Sie alle Pflichtfelder aus.");
        }
        if (!EMAIL.matcher(call.text("email")).matches()) throw new Dataportal.Fault(1, "Die E-Mail-Adresse ist ungültig.");
        if (!"true".equals(call.text("agbAccepted"))) throw new Dataportal.Fault(1, "Bitte akzeptieren Sie die AGB.");
        if (Dataportal.accountByMobile(mobile) != null) throw new Dataportal.Fault(1, "Die Rufnummer ist bereits registriert.");
        Dataportal.Account a = Dataportal.account(mobile, newPin(mobile));
        synchronized (a) {
            a.orgId = parseInt(call.text("orgId"));
            a.data.put("agbs", "1");
            a.data.put("question", call.text("controlQuestion"));
            a.data.put("answer", call.text("controlAnswer").trim());
            a.data.put("salutation", call.text("salutation"));
            a.data.put("firstName", call.text("name").trim());
            a.data.put("name", call.text("surname").trim());
            a.data.put("birthDate", call.text("birthDate"));
            a.data.put("email", call.text("email").trim());
            a.data.put("balance", "0,00");
        }
        return "<newRegisterResponse>" + el("result", "true") + "</newRegisterResponse>";
    }

    /** web.RegisterProzess: mode 0 the registration options, other modes whether the number has an account. */
    private static String registerProzess(Dataportal.Call call) {
        String mode = call.text("mode").isEmpty() ? "0" : call.text("mode");
        if (mode.equals("0")) {
            StringBuilder sb = new StringBuilder("<registerProzessResponse><mode>0</mode>");
            sb.append("<kmTypen>").append(Dataportal.empty("KM_DPA", "displayName", "Personalausweis"))
                    .append(Dataportal.empty("KM_REISEPASS", "displayName", "Reisepass"))
                    .append(Dataportal.empty("KM_KREDITKARTE", "displayName", "Kreditkarte")).append("</kmTypen>");
            sb.append("<bezTypen><BEZ_LEV/><BEZ_CREDITCARD/><BEZ_PREPAID/></bezTypen><kontrollFragen>");
            QUESTIONS.forEach((id, text) -> sb.append(Dataportal.empty("BF_" + id, "displayName", text)));
            sb.append("</kontrollFragen><countryList>").append(Dataportal.empty("DE", "displayName", "Deutschland"))
                    .append(Dataportal.empty("AT", "displayName", "Österreich")).append("</countryList>");
            sb.append(el("agb", "https://www.tickets.example/agb.html")).append(el("ds", "https://www.tickets.example/datenschutz.html"));
            return sb.append("</registerProzessResponse>").toString();
        }
        Dataportal.Account a = Dataportal.accountByMobile(call.text("mob"));
        boolean question = a != null && !a.data.getOrDefault("question", "").isEmpty();
        // a number without an account gets no err (nor payment type): no account yet
        return "<registerProzessResponse>" + el("mode", mode) + (a == null ? "" : el("err", "0") + el("bezTyp", "BEZ_PREPAID"))
                + el("procref", "R" + (next++)) + el("isControlQuestionAvailable", question) + "</registerProzessResponse>";
    }

    /** web.RetrieveNewPinProzess: the right control answer sends a new PIN by SMS (0); 1 wrong answer, 2 no account. */
    private static String retrieveNewPin(Dataportal.Call call) {
        Dataportal.Account a = Dataportal.accountByMobile(call.text("mob").trim());
        if (a == null) return el("retrievePinProzessResponse", "2");
        String question = call.text("question").replaceFirst("^BF_", "");
        String own = a.data.getOrDefault("question", "");
        boolean same = question.equals(own) || own.equals(QUESTIONS.get(question));
        if (!same || !a.data.getOrDefault("answer", "").equalsIgnoreCase(call.text("answer").trim())) {
            return el("retrievePinProzessResponse", "1");
        }
        a.pinMd5 = Dataportal.md5(newPin(a.mobile));
        return el("retrievePinProzessResponse", "0");
    }

    // ---- personal data

    /** generic.ChangeUserDataProcess: stores the user data a call carries (whatever its action), and answers them. */
    private static String changeUserData(Dataportal.Call call) throws Dataportal.Fault {
        Dataportal.Account a = signedIn(call);
        synchronized (a) {
            if (Dataportal.first(call.content()) != null) {
                String email = call.text("email");
                if (!email.isEmpty() && !EMAIL.matcher(email).matches()) throw new Dataportal.Fault(1, "Die E-Mail-Adresse ist ungültig.");
                String data = xml(call.data);
                put(a, "salutation", call.text("anrede"));
                put(a, "name", call.text("name"));
                put(a, "firstName", call.text("vorname"));
                put(a, "birthDate", call.text("birthDate"));
                put(a, "email", email);
                put(a, "bez", inner(data, "bez"));
                put(a, "address", inner(data, "adress"));
                put(a, "controlMedia", inner(data, "controlMedia"));
                put(a, "kmType", call.text("cmType"));
            }
            Map<String, String> d = a.data;
            return "<changeUserDataResponse><userData>" + el("anrede", d.getOrDefault("salutation", "")) + el("name", d.getOrDefault("name", ""))
                    + el("vorname", d.getOrDefault("firstName", "")) + el("birthDate", d.getOrDefault("birthDate", ""))
                    + "<bez>" + d.getOrDefault("bez", "<prepaid></prepaid>") + "</bez><adress>" + d.getOrDefault("address", "")
                    + "</adress>" + el("email", d.getOrDefault("email", "")) + "<controlMedia>" + d.getOrDefault("controlMedia", "")
                    + "</controlMedia></userData></changeUserDataResponse>";
        }
    }

    /** web.SetCustomerProcess: name, birth date, address and e-mail of the LogPay customer. */
    private static String setCustomer(Dataportal.Call call) throws Dataportal.Fault {
        Dataportal.Account a = signedIn(call);
        String email = call.text("email");
        if (!email.isEmpty() && !EMAIL.matcher(email).matches()) throw new Dataportal.Fault(1, "Die E-Mail-Adresse ist ungültig.");
        synchronized (a) {
            put(a, "firstName", call.text("name"));
            put(a, "name", call.text("surname"));
            put(a, "salutation", call.text("salutation"));
            put(a, "birthDate", call.text("birthDate"));
            put(a, "email", email);
            if (call.has("place")) {
                a.data.put("address", el("city", call.text("place")) + el("postalCode", call.text("postCode"))
                        + el("street", call.text("street")) + el("houseNr", call.text("houseNumber")) + el("country", call.text("country")));
            }
        }
        return "<setCustomerProcessResponse>" + el("result", "true") + "</setCustomerProcessResponse>";
    }

    // ---- payment methods (billing: unpaid unless a test approves)

    private static String paymentMethods(Dataportal.Account a) {
        List<String[]> list = methods(a);
        StringBuilder sb = new StringBuilder("<fetchPaymentMethodsResponse>");
        sb.append(el("accountBalanceValue", a.data.getOrDefault("balance", "0,00")));
        sb.append(el("containsDDMethod", list.stream().anyMatch(m -> m[1].equals("POSTDD"))))
                .append(el("containsPPMethod", list.stream().anyMatch(m -> m[1].startsWith("PAYPAL"))));
        StringBuilder paypal = new StringBuilder();
        for (String[] m : list) {
            if (m[1].startsWith("PAYPAL")) {
                paypal.append("<paymentMethod>").append(el("id", m[0])).append(el("billingAgreement", m[1].equals("PAYPAL_BILLING_AGREEMENT")))
                        .append(el("paypalEmail", a.data.getOrDefault("email", ""))).append("</paymentMethod>");
                continue;
            }
            sb.append("<paymentMethod>").append(el("id", m[0])).append(el("type", m[1])).append(el("isFavorite", m[2]))
                    .append(el("isSettlement", "false"));
            String holder = a.data.getOrDefault("firstName", "") + " " + a.data.getOrDefault("name", "");
            if (m[1].equals("POSTDD")) {
                // Each POSTDD method shows these same fixed bank details, and each POSTCC method
                // the same fixed card, whatever the customer entered; only the holder name comes
                // from the account.
                sb.append("<bankDetails>").append(el("holder", holder)).append(el("iban", "DE89 **** **** **** **30 00"))
                        .append(el("bic", "NORDDE12")).append(el("bank", "Nordtaler Bank")).append("</bankDetails>");
            } else if (m[1].equals("POSTCC")) {
                sb.append("<creditCard>").append(el("issuer", "VISA")).append(el("holder", holder)).append(el("expiry", "12/29"))
                        .append(el("pan", "4111 **** **** 1111")).append("</creditCard>");
            }
            sb.append("</paymentMethod>");
        }
        if (paypal.length() > 0) sb.append("<paypalPaymentMethods>").append(paypal).append("</paypalPaymentMethods>");
        return sb.append("</fetchPaymentMethodsResponse>").toString();
    }

    /**
     * Opens a payment form (LogPay page) for a new method; a PayPal method (mode 1 express, 2
     * billing agreement) is stored only once a test approved payments, else refused.
     */
    private static String paymentForm(Dataportal.Call call, String root) throws Dataportal.Fault {
        Dataportal.Account a = signedIn(call);
        if (call.has("nonce")) {
            // The nonce is never checked: whether the PayPal method is stored depends only on the
            // approvePaymentsForTest flag.
            if (!approvePayments) throw new Dataportal.Fault(1, "PayPal hat die Zahlungsart nicht bestätigt.");
            synchronized (a) {
                List<String[]> list = methods(a);
                list.add(new String[]{"PM" + (next++), call.text("mode").equals("2") ? "PAYPAL_BILLING_AGREEMENT" : "PAYPAL_USER_EXPRESS", "false"});
                setMethods(a, list);
            }
            return "<" + root + "/>";
        }
        String kundeId = "K" + (next++);
        PENDING.put(kundeId, new String[]{a.uid, call.text("logpayPaymentMethod").isEmpty() ? "POSTDD" : call.text("logpayPaymentMethod")});
        return "<" + root + ">" + el("redirectUrl", "https://www.tickets.example/logpay/form?kundeId=" + kundeId)
                + el("kundeId", kundeId) + "</" + root + ">";
    }

    /** The payment form a redirectUrl leads to: it ends cancelled unless a test approved payments. */
    static String form(String kundeId) {
        // The page does not look up kundeId in PENDING; it only copies it into the target address,
        // chosen by the test flag.
        String url = "https://www.tickets.example/logpay/" + (approvePayments ? "confirm" : "cancel") + "?kundeId=" + kundeId;
        return "<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + url + "\"></head><body><a href=\"" + url
                + "\">weiter</a></body></html>";
    }

    /**
     * The subscription REST call (bearer: the client's activation code): a chip card number or an
     * IBAN, and a birth date, activate it.
     */
    static String activateSubscription(String authorization, String json) {
        String bearer = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        if (Dataportal.accountByUid(bearer) == null) {
            return "{\"error\":\"invalid_token\",\"error_description\":\"Anmeldung abgelaufen\"}";
        }
        // The body is checked only by these regular expressions, e.g. a chipCardNumber of eight or
        // more digits plus a birthday like "1990-01-31", and nothing is stored; any known uid
        // works as the bearer.
        boolean card = json.matches("(?s).*\"chipCardNumber\"\\s*:\\s*\"\\d{8,}\".*");
        boolean iban = json.matches("(?s).*\"iban\"\\s*:\\s*\"[A-Z]{2}\\d{2}[A-Z0-9]{10,30}\".*");
        if (!(card || iban) || !json.matches("(?s).*\"birthday\"\\s*:\\s*\"\\d{4}-\\d{2}-\\d{2}\".*")) {
            return "{\"error\":\"invalid_request\",\"error_description\":\"Kartennummer oder Geburtsdatum ungültig\"}";
        }
        return "{\"status\":\"success\",\"message\":\"Abonnement aktiviert\"}";
    }

    // ---- helpers

    /** The account of the request; a PIN, when sent, must match; without one the uid must. */
    private static Dataportal.Account signedIn(Dataportal.Call call) throws Dataportal.Fault {
        return call.requireAccount();
    }

    /**
     * The account's payment methods {id, type, favourite}, kept in its data as "methods": types
     * separated by commas, "*" marking the favourite (e.g. "PREPAY*,POSTDD"); ids count from PM1.
     */
    private static List<String[]> methods(Dataportal.Account a) {
        List<String[]> list = new ArrayList<>();
        String kept = a.data.getOrDefault("methods", "");
        for (String m : kept.isEmpty() ? new String[0] : kept.split(",")) {
            String[] f = m.split(":");
            String type = f[f.length - 1].replace("*", "");
            list.add(new String[]{f.length > 1 ? f[0] : "PM" + (list.size() + 1), type, String.valueOf(m.endsWith("*"))});
        }
        return list;
    }

    private static void setMethods(Dataportal.Account a, List<String[]> list) {
        StringBuilder sb = new StringBuilder();
        for (String[] m : list) sb.append(sb.length() == 0 ? "" : ",").append(m[0]).append(':').append(m[1]).append("true".equals(m[2]) ? "*" : "");
        a.data.put("methods", sb.toString());
    }

    private static void put(Dataportal.Account a, String key, String value) {
        if (!value.isEmpty()) a.data.put(key, value);
    }

    private static String xml(org.w3c.dom.Node node) throws Dataportal.Fault {
        try {
            java.io.StringWriter out = new java.io.StringWriter();
            javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new javax.xml.transform.dom.DOMSource(node), new javax.xml.transform.stream.StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new Dataportal.Fault(1, "Daten nicht lesbar");
        }
    }

    /** The XML inside the first element of that name, "" when there is none. */
    private static String inner(String data, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(data);
        return m.find() ? m.group(1) : "";
    }

    /** A new four-digit PIN, "sent by SMS" to the outbox. */
    private static String newPin(String mobile) {
        // The PIN comes from the hash of the number and the current nanoTime; floorMod keeps it in
        // 0 to 9999 even for a negative hash, and %04d pads it, e.g. 42 gives "0042". It is only
        // written to OUTBOX, where sentPin reads it.
        String pin = String.format("%04d", Math.floorMod((mobile + System.nanoTime()).hashCode(), 10000));
        OUTBOX.put(mobile, pin);
        return pin;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static List<String[]> rows(String name) {
        List<String[]> out = new ArrayList<>();
        try {
            for (String line : new String(ReplacementServer.data(name), StandardCharsets.UTF_8).split("\r?\n")) {
                if (!line.isBlank() && !line.startsWith("#")) out.add(line.split(";", -1));
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }
}
