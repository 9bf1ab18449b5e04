/*
 * Collects the options for one network request through chained setters, each of which returns the
 * same builder, and on build passes itself to RequestData. Retry is on by default, offline and
 * silent are off, and every other setting starts as null.
 */
package de.norlalin.htd.android.lib.network.data;

import de.norlalin.htd.android.lib.idling.IdlingProvider;
import de.norlalin.htd.android.lib.network.DataListener;

public final class RequestBuilder {

    /**
     * Package-private so that RequestData, in the same package, can read the settings from the
     * builder passed to its constructor.
     */
    DataListener networkCallback = null;
    String payload = null;
    String action = null;
    String session = null;
    String token = null;
    String process = null;
    boolean retryEnabled = true;
    boolean offlineEnabled = false;
    boolean silentEnabled = false;
    IdlingProvider idlingResource;

    public RequestBuilder() {
    }

    public RequestBuilder withNetworkCallback(DataListener callback) {
        this.networkCallback = callback;
        return this;
    }

    public RequestBuilder withProcess(String process) {
        this.process = process;
        return this;
    }

    public RequestBuilder withPayload(String payload) {
        this.payload = payload;
        return this;
    }

    public RequestBuilder withAction(String action) {
        this.action = action;
        return this;
    }

    public RequestBuilder withSession(String session) {
        this.session = session;
        return this;
    }

    public RequestBuilder withToken(String token) {
        this.token = token;
        return this;
    }

    public RequestBuilder disableRetry() {
        this.retryEnabled = false;
        return this;
    }

    public RequestBuilder enableOffline() {
        this.offlineEnabled = true;
        return this;
    }

    public RequestBuilder enableSilent() {
        this.silentEnabled = true;
        return this;
    }

    public RequestBuilder withIdlingResource(IdlingProvider idlingProvider) {
        this.idlingResource = idlingProvider;
        return this;
    }

    /**
     * Nothing is validated here, so an unset process or callback reaches RequestData as null, and
     * each call creates a new RequestData from the builder's current state.
     */
    public RequestData build() {
        return new RequestData(this);
    }
}
