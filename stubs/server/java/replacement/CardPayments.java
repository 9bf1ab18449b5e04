/*
 * Replacement server, dataportal: the direct credit-card payment of the ticketing library
 * (logpay.CheckoutLogpayDirectPaymentProcess) and the card-entry page its reply leads to
 * (https://www.tickets.example/logpay/ccdp?paymentId=…). The card payment is a billing service and
 * is not rebuilt: the page ends on CCDPFail.html (unpaid) unless a test's own call
 * PurchaseProcesses.approvePaymentForTest(uid) approved a payment of the account, then on
 * CCDPSuccess.html; the purchase that follows uses up that approval.
 */
package replacement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static replacement.Dataportal.el;

final class CardPayments {

    /** Card payments under way: paymentId -> uid of the paying account. */
    private static final Map<String, String> PAYMENTS = new ConcurrentHashMap<>();
    private static int next = 1;

    private CardPayments() {
    }

    static void register() {
        Dataportal.process("logpay.CheckoutLogpayDirectPaymentProcess", CardPayments::checkout);
        ReplacementServer.Endpoint page = CardPayments::page;
        ReplacementServer.route("www.tickets.example", "/logpay/ccdp", page);
        ReplacementServer.route("www.tickets.example", "/logpay/CCDP", page);
    }

    /**
     * The customer's data and the ticket's price open a card payment for the account of the mobile
     * number (a new one for a new number); the reply names it (alias, PIN's MD5) and the card page.
     */
    private static String checkout(Dataportal.Call call) throws Dataportal.Fault {
        String mobile = call.text("mobilePhone").trim();
        if (call.text("name").isBlank() || call.text("surname").isBlank() || !call.text("email").contains("@")) {
            throw new Dataportal.Fault(1, "Bitte Name, Vorname und E-Mail-Adresse angeben.");
        }
        if (!mobile.matches("\\+?[0-9]{8,15}")) throw new Dataportal.Fault(1, "Die Rufnummer ist ungültig.");
        // the request is anonymous: the number names the customer; a known one only with its own names
        Dataportal.Account account = Dataportal.accountByMobile(mobile);
        if (account == null) {
            account = Dataportal.account(mobile, String.format("%04d", new java.security.SecureRandom().nextInt(10000)));
        } else if (!call.text("name").equalsIgnoreCase(account.data.getOrDefault("firstName", ""))
                || !call.text("surname").equalsIgnoreCase(account.data.getOrDefault("name", ""))) {
            throw new Dataportal.Fault(1, "Diese Rufnummer ist schon registriert. Bitte melden Sie sich an.");
        }
        String paymentId;
        synchronized (CardPayments.class) {
            paymentId = "CC" + (next++);
        }
        PAYMENTS.put(paymentId, account.uid);
        return "<checkoutPaymentResponse>" + el("accountAlias", account.uid) + el("accountMd5", account.pinMd5)
                + el("paymentId", paymentId) + el("needToCheckout", true)
                + el("redirectUrl", "https://www.tickets.example/logpay/ccdp?paymentId=" + paymentId) + "</checkoutPaymentResponse>";
    }

    /** The card-entry page leads to the success page only for an approved payment; the result pages. */
    private static ReplacementServer.Reply page(ReplacementServer.Request request) {
        if (request.path.startsWith("/logpay/CCDP")) {
            return ReplacementServer.Reply.text("text/html", "<html><body>"
                    + (request.path.contains("Success") ? "Zahlung erfolgreich." : "Zahlung fehlgeschlagen.") + "</body></html>");
        }
        String uid = PAYMENTS.getOrDefault(request.param("paymentId", ""), "");
        String url = "https://www.tickets.example/logpay/" + (PurchaseProcesses.isApproved(uid) ? "CCDPSuccess.html" : "CCDPFail.html");
        return ReplacementServer.Reply.text("text/html", "<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + url
                + "\"></head><body><a href=\"" + url + "\">weiter</a></body></html>");
    }
}
