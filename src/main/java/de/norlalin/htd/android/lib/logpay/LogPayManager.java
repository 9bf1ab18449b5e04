/*
 * Answers two questions through ResultCallback: whether LogPay is enabled for the user's
 * organisation, and whether the customer is registered. A feature check is served from
 * featuresCache while the entry is under an hour old; otherwise a network process runs and
 * FeatureFetchCallback fills the cache. A registration check returns at once on a known registered
 * state and otherwise asks the server through RegistrationCheckCallback. One shared instance holds
 * the cache, and clearCache makes the next feature check go to the server.
 */
package de.norlalin.htd.android.lib.logpay;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import de.norlalin.htd.android.lib.callback.ProgressListener;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.idling.IdlingProvider;
import de.norlalin.htd.android.lib.logpay.settings.ResultCallback;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.PinStorage;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.LogPayStatus;
import de.norlalin.htd.android.lib.util.RegistrationState;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.HashMap;

/**
 * LogPayManager caches the LogPay feature state per organisation for a limited time.
 * If a cached entry is still valid, the result is delivered from the cache without a server request.
 * Otherwise the server is queried and the result is cached.
 */
public class LogPayManager {

    static private LogPayManager instance = null;

    private LogPayManager() {
        featuresCache = new HashMap<>();
    }

    public static LogPayManager getInstance() {
        if (instance == null)
            instance = new LogPayManager();

        return instance;
    }

    public void isLogPayEnabled(Context c, ResultCallback callback) {
        isLogPayEnabled(c, callback, null);

    }

    public void checkRegistered(Context context, ResultCallback callback) {
        checkRegistered(context, callback, null);
    }

    /**
     * Maps an organisation id string to a Pair of the store time in milliseconds and the enabled
     * flag.
     */
    final HashMap featuresCache;

    // Cache validity = 1 hour
    private final long cacheValidityMillis = 60 * 60 * 1000;

    /**
     * The cache key is the pkvp config item, or Counters.kvpId as a string when that item is
     * empty. The same key goes to the callback that writes the cache.
     */
    public void isLogPayEnabled(Context c, ResultCallback callback, ProgressListener progressCallback) {

        DbHandler dbHandler = DbHandler.getInstance(c);
        String userOrgId = dbHandler.getConfigItem("pkvp");
        String orgId = String.valueOf(Counters.kvpId);

            /* In case userOrgId can't be found, fall back to orgId. */

        if (StringUtils.isEmpty(userOrgId))
            userOrgId = orgId;

        // Look in cache

        if (featuresCache.containsKey(userOrgId) &&
                System.currentTimeMillis() - (Long) ((Pair) featuresCache.get(userOrgId)).first < cacheValidityMillis) {

            // A hit also copies the cached flag into ProcessDataHandler, so it holds the same
            // state the callback receives. Example: an entry stored 30 minutes ago is 1,800,000 ms
            // old, below 3,600,000, and is used; one stored 61 minutes ago is fetched again.
            ProcessDataHandler.setLogpayState(((Boolean) ((Pair) featuresCache.get(userOrgId)).second) ? LogPayStatus.LOGPAY : LogPayStatus.NOTLOGPAY);
            callback.onResult(((Pair) featuresCache.get(userOrgId)).second);

        } else {


            // Example: orgId 42 and userOrgId 7 give <orgId>42</orgId><userOrgId>7</userOrgId>.
            // orgId is always the Counters value, even when userOrgId fell back to it.
            String payload = "<orgId>" + orgId + "</orgId>"
                    + "<userOrgId>" + userOrgId + "</userOrgId>";

            FeatureFetchCallback listener = new FeatureFetchCallback(this, progressCallback, userOrgId, callback);

            // A context that implements IdlingProvider becomes the request's idling resource; any
            // other context passes null.
            IdlingProvider idlingProvider = c instanceof IdlingProvider ? (IdlingProvider) c : null;

            NetworkTaskLauncher.launch(
                    new RequestBuilder()
                            .withNetworkCallback(listener)
                            .withProcess("web.FetchOrganisationFeaturesProcess")
                            .withPayload(payload)
                            .enableOffline()
                            .withIdlingResource(idlingProvider)
                            .build());
        }
    }


    public void checkRegistered(Context c, ResultCallback callback, ProgressListener progressCallback) {


        // A registered state in ProcessDataHandler, or the stored LOGPAY_REGISTERED flag, answers
        // without a request.
        if (ProcessDataHandler.getCustomerRegistration() == RegistrationState.REGISTERED) {
            callback.onResult(RegistrationState.REGISTERED);
            return;
        }

        SharedPreferences sPref = GlobalSettings.getPrefs();
        if (sPref.getBoolean("LOGPAY_REGISTERED", false)) {
            callback.onResult(RegistrationState.REGISTERED);
            return;
        }

        RegistrationCheckCallback listener = new RegistrationCheckCallback(this, progressCallback, sPref, callback);

        IdlingProvider idlingProvider = c instanceof IdlingProvider ? (IdlingProvider) c : null;

        // Unlike the feature request, this one sends the stored PIN as its session and is not
        // marked for offline use.
        NetworkTaskLauncher.launch(
                new RequestBuilder()
                        .withNetworkCallback(listener)
                        .withProcess("web.CheckCustomerRegisteredProcess")
                        .withIdlingResource(idlingProvider)
                        .withSession(PinStorage.getStoredPin())
                        .build());

    }

    public void clearCache() {
        featuresCache.clear();
    }


}
