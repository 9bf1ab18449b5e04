/*
 * Fixed snapshot of a RequestBuilder: the fields are final and the getters only return them. Three
 * builder flags are stored renamed or negated: offline becomes anonymous, silent is negated into
 * showProgress, and retry is negated into resetErrors.
 */
package de.norlalin.htd.android.lib.network.data;

import de.norlalin.htd.android.lib.idling.IdlingProvider;
import de.norlalin.htd.android.lib.network.DataListener;

/**
 * One dataportal request as NetworkTaskLauncher starts it: the process (ACT) is the task's url,
 * then the request content, the data tag, the user id and the PIN in DownloadTask's order.
 */
public final class RequestData {

    private final DataListener listener;
    private final String process;
    private final String payload;
    private final String action;
    private final String token;
    private final String session;
    private final boolean anonymous;
    private final boolean showProgress;
    private final boolean resetErrors;
    private final IdlingProvider idlingProvider;

    /**
     * Package-private, so only classes of this package, such as the builder, create instances.
     * Example: a builder with silentEnabled true and retryEnabled false gives isShowProgress false
     * and isResetErrors true.
     */
    RequestData(RequestBuilder builder) {
        listener = builder.networkCallback;
        process = builder.process;
        payload = builder.payload;
        action = builder.action;
        token = builder.token;
        session = builder.session;
        anonymous = builder.offlineEnabled;
        showProgress = !builder.silentEnabled;
        resetErrors = !builder.retryEnabled;
        idlingProvider = builder.idlingResource;
    }

    public DataListener getListener() {
        return listener;
    }

    /** The process (ACT), e.g. "generic.DownloadProzess". */
    public String getUrl() {
        return process;
    }

    /** The request content. */
    public String getProcessName() {
        return payload;
    }

    /** The tag the content is wrapped in. */
    public String getRequestBody() {
        return action;
    }

    /** The user id (alias); null when the stored one is used. */
    public String getOptionalParameter() {
        return token;
    }

    /** The PIN. */
    public String getTrailingParameter() {
        return session;
    }

    /** True for an anonymous request. */
    public boolean isEncrypted() {
        return anonymous;
    }

    /**
     * False when the builder asked for a silent request.
     */
    public boolean isShowProgress() {
        return showProgress;
    }

    /**
     * True unless the builder enabled retry.
     */
    public boolean isResetErrors() {
        return resetErrors;
    }

    public IdlingProvider getIdlingProvider() {
        return idlingProvider;
    }
}
