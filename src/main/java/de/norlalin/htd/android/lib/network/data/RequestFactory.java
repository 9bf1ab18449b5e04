/*
 * Supplies preconfigured builders for four server processes. Each one sets the callback, the
 * process name and the idling provider, and callers can chain more options before calling build.
 * Payloads are XML fragments made by plain string concatenation with no escaping.
 */
package de.norlalin.htd.android.lib.network.data;

import de.norlalin.htd.android.lib.idling.IdlingProvider;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.PinStorage;

public final class RequestFactory {

    public static RequestBuilder createListOrganisations(DataListener callback, IdlingProvider idlingProvider) {
        return new RequestBuilder()
                .withNetworkCallback(callback)
                .withProcess("generic.ListOrganisationProzess")
                .withAction("listOrganisations")
                .withIdlingResource(idlingProvider);
    }

    public static RequestBuilder createFetchControlQuestion(DataListener callback, IdlingProvider idlingProvider) {
        // Counters.kvpId is read when this method runs, so a value of 7 gives "<orgId>7</orgId>".
        String xmlData = "<orgId>" + Counters.kvpId + "</orgId>";

        // This is the only request here that enables offline mode, and it sets no session.
        return new RequestBuilder()
                .withNetworkCallback(callback)
                .withProcess("generic.FetchControlQuestionProcess")
                .withPayload(xmlData)
                .enableOffline()
                .withIdlingResource(idlingProvider);
    }

    public static RequestBuilder createFetchPaymentMethods(DataListener callback, IdlingProvider idlingProvider) {
        String xmlData = "<selectedOrgId>" + Counters.kvpId + "</selectedOrgId>";

        // The payment and cancel requests send the stored PIN from PinStorage as the session, and
        // their process names appear in the encrypted list of
        // HttpsRequestHandler.resolveEncryption.
        return new RequestBuilder()
                .withNetworkCallback(callback)
                .withProcess("web.FetchPaymentMethodsProcess")
                .withPayload(xmlData)
                .withSession(PinStorage.getStoredPin())
                .withIdlingResource(idlingProvider);
    }

    public static RequestBuilder createCancelCustomer(DataListener callback, IdlingProvider idlingProvider, String kundeId) {
        // kundeId is inserted as given, so a null value gives "<kundeId>null</kundeId>".
        String xmlData = "<kundeId>" + kundeId + "</kundeId>";

        return new RequestBuilder()
                .withNetworkCallback(callback)
                .withProcess("logpay.CancelCustomerProcess")
                .withPayload(xmlData)
                .withSession(PinStorage.getStoredPin())
                .withIdlingResource(idlingProvider);
    }
}
