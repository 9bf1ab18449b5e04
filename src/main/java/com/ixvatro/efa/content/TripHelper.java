/*
 * Runs itinerary searches against the configured EFA trip server and collects the resulting Trip
 * objects for one TripListenerListener. Each request method builds a fresh TripRequest from the
 * remembered origin, destination, vias and time, then starts it, and most also arm a timeout
 * Timer. The TripRequest calls back onContentUpdate once per trip, then onResponseReceived or
 * onAborted at the end. The tripRequest field, the shared trips list and the last* search fields
 * tie the follow-up methods (earlier, later, first, last, retries with relaxed settings) to the
 * most recent normal search or cache replay, so one of those must run first. Non-empty results are
 * cached as raw response XML in SharedPreferences per origin/destination pair, and
 * loadLastTripResults can replay them.
 */
package com.ixvatro.efa.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.http.trip.TripRequest;
import com.ixvatro.efa.http.trip.TripResponseHandler;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.FavoriteConnection;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements both listener interfaces because every TripRequest built here gets this object as its
 * HTTP listener (constructor argument) and as its live listener (setLiveListener), so completion,
 * abort and per-trip events all come back to the same instance.
 */
public class TripHelper implements IHttpListener, LiveUpdateListener {
    /**
     * SharedPreferences file for cached results. Each entry's key is "<origin params>;<destination
     * params>" and its value is "<lastTimestamp>####<response XML>", as written by
     * updateLastTripResults and split apart again by the readers.
     */
    private static final String LAST_TRIP_RESULTS_PREF_NAME = "TripRequest.LastResults";

    /**
     * A pinned config; when null, each request looks up the active profile's config through
     * ProfileManager instead.
     */
    private AppConfig.EfaConfig efaConfig = null;
    private boolean ignorePersistentParameters = false;
    /**
     * Set just before a request is started, and cleared only by onResponseReceived or onAborted
     * for the current request.
     */
    private boolean isRequestRunning = false;
    private Odv lastOrigin;
    private Odv lastDestination;
    private List<ViaPoint> lastVias;
    /**
     * Calculation time of the last normal search. The retry methods reuse it together with
     * lastIsArrival, and it is stored in front of every cached result.
     */
    private long lastTimestamp;
    private boolean lastIsArrival = false;
    /**
     * Refreshed on every request start and callback; read and written through the synchronized
     * accessors.
     */
    private long lastServerContact = System.currentTimeMillis();
    private TripListenerListener listener = null;
    /**
     * Milliseconds between startTimeoutTimer (beginRequest) and the response or abort of the
     * current request.
     */
    private long lastRequestDuration;
    /**
     * Null turns the retry chain off. "WalkDuration", "MOTs" and "MobilityRestrictions" mark which
     * relaxation the running retry applies, and onResponseReceived advances it when a search
     * returns no trips.
     */
    private String settingsAlternativesMode = null;
    private Timer timeoutTimer;
    private TripRequest tripRequest = null;
    /**
     * Trips of the current search in arrival order until onResponseReceived sorts them; getTrips
     * hands out this same list, which later requests clear.
     */
    private final ArrayList<Trip> trips = new ArrayList<Trip>();
    private boolean doNotShowTripsBeforeCalcTime = false;
    private boolean useCompanionViaCalculationParameters = true;
    /**
     * When true, trips from requests tagged FirstTripRequest or LastTripRequest are reported but
     * kept out of trips, unless the global store-first-and-last flag is set.
     */
    private boolean isFirstLastTreatedDifferently = true;
    private final SharedPreferences lastTripResults;
    /**
     * Default -1. requestTrips forwards only values above zero, while the earlier, later and
     * first-trip requests forward it as is.
     */
    private int realDesc = -1;
    /**
     * Start time taken in startTimeoutTimer, used to compute lastRequestDuration.
     */
    private long beginRequest;

    /**
     * Callbacks for one search. onTripError receives -3 from the timeout timer, -4 when a cached
     * result cannot be replayed, and otherwise the request's own return code from onAborted;
     * onTripRequestFinished is always called with 0 here.
     */
    public interface TripListenerListener {
        void onNewTrip(Trip trip);

        void onTripError(int retCode);

        void onTripRequestFinished(int retCode);
    }

    /**
     * Pins the given config, so getCurrentBaseUrl and the requestTrips overloads use it instead of
     * the active profile's.
     */
    public TripHelper(Context context, AppConfig.EfaConfig efaConfig, TripListenerListener listener) {
        this.efaConfig = efaConfig;
        this.listener = listener;
        lastTripResults = context.getSharedPreferences(LAST_TRIP_RESULTS_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Leaves efaConfig null, so every request resolves the active profile's config at call time.
     */
    public TripHelper(Context context, TripListenerListener listener) {
        this.listener = listener;
        lastTripResults = context.getSharedPreferences(LAST_TRIP_RESULTS_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Aborts a running TripRequest
     */
    public void abort() {
        // Only an existing request that still reports itself active is aborted; calling this with
        // no request or a finished one does nothing.
        if (this.tripRequest != null && this.tripRequest.isActive()) {
            this.tripRequest.abort();
        }
    }

    /**
     * Scans the current request's additional parameters and returns true as soon as one of the
     * four accessibility keys holds exactly "true"; wheelchair=true gives true, wheelchair=1 gives
     * false. tripRequest must not be null. onResponseReceived uses this to pick the next retry.
     */
    public boolean areMobilityOptionsEnabled() {
        HashMap<String, String> params = tripRequest.getAdditionalParameters();
        Iterator<String> keys = params.keySet().iterator();
        boolean result = false;
        while (keys.hasNext()) {
            String key = keys.next();
            String value = params.get(key);
            if ((key.equals("noSolidStairs") || key.equals("noEscalators") || key.equals("noElevators") || key.equals("wheelchair")) && value.equals("true")) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * True if any additional parameter key starts with "exclMOT_", whatever its value; exclMOT_3=1
     * gives true. tripRequest must not be null.
     */
    public boolean areMOTsExcluded() {
        HashMap<String, String> params = tripRequest.getAdditionalParameters();
        Iterator<String> keys = params.keySet().iterator();
        boolean result = false;
        while (keys.hasNext()) {
            if (keys.next().startsWith("exclMOT_")) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Parses a supplied XML trip response as if the server had sent it. The handler is built on
     * the current tripRequest, the identity onContentUpdate checks as source, so parsed trips go
     * into trips and to the listener. Afterwards finish is reported with 0. No timer runs, nothing
     * is cached, and trips is not cleared first.
     */
    public void fakeTripRequest(String tripResponse) {
        TripResponseHandler trh = new TripResponseHandler(new ArrayList<Trip>(), tripRequest);
        trh.setLiveListener(this);
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        // get relevant encoding
        String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;

        byte[] b;
        // If XMLEncoding is unsupported or null, getBytes throws and the platform default charset
        // is used instead.
        try {
            b = tripResponse.getBytes(encoding);
        } catch (Exception e) {
            b = tripResponse.getBytes();
        }

        HttpRequest.parseXmlResponse(b, trh);
        if (listener != null) {
            listener.onTripRequestFinished(0);
        }
    }

    /**
     * Resolves the server URL for the next request: the pinned config if any, otherwise the active
     * profile's config.
     */
    protected String getCurrentBaseUrl() {
        AppConfig.EfaConfig efaConfig = this.efaConfig;
        if (efaConfig == null) {
            String efaKey = ProfileManager.getInstance().getActiveEfaKey();
            efaConfig = AppConfig.getInstance().EfaConfigs.get(efaKey);
        }

        // A config's dedicated trip URL wins; BaseUrl is the fallback when it is null.
        String baseUrl = efaConfig.TripRequest_BaseUrl;
        if (baseUrl == null) {
            baseUrl = efaConfig.BaseUrl;
        }

        return baseUrl;
    }

    public AppConfig.EfaConfig getEfaConfig() {
        return efaConfig;
    }

    public long getLastRequestDuration() {
        return lastRequestDuration;
    }

    public synchronized long getLastServerContact() {
        return lastServerContact;
    }

    public String getLastServerID() {
        // Returns "unknown" before any request has been built.
        return tripRequest != null ? tripRequest.getLastServerID() : "unknown";
    }

    /**
     * Returns the last trip request parameters (beginning with '?').
     * If your HTTP request just failed, then this allows to get the URL parameters to make a
     * test request from the browser.
     *
     * @return the query part of the last request URL, or an empty string if there was no request
     */
    public String getLastTripParameters() {
        String s = "";
        if (tripRequest != null) {
            String url = tripRequest.generateUrl();
            s = url.substring(url.indexOf("?"));
        }
        return s;
    }

    /**
     * Reads the timestamp stored with a cached result. The key must be built exactly as
     * updateLastTripResults builds it, with the same parameter names and the active profile's URL
     * encoding. Any exception, such as a null Odv, is printed and the result stays -1.
     */
    public long getLastTripResultStamp(Odv origin, Odv destination) {
        long stamp = -1;
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        // get relevant encoding
        String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;
        try {
            String key = origin.getParameterString("origin", encoding) + ";"
                    + destination.getParameterString("destination", encoding);
            // "123####<xml>" splits into ["123", "<xml>"] and yields 123. A missing entry gives
            // "", which splits into one column, so -1 is returned.
            String[] cols = lastTripResults.getString(key, "").split("####");
            if (cols.length == 2) {
                stamp = Long.parseLong(cols[0]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return stamp;
    }

    public TripListenerListener getListener() {
        return listener;
    }

    /*
     * Splits the query part of a URL string into its key/value pairs.
     */
    public Map<String, String> getParametersFromURLString(String requestURL) {
        // Example: "x?a=1&b=2" gives {a=1, b=2}. Only the text between the first and a second '?'
        // is read. The string must contain '?' and every pair must have '=' followed by a value,
        // or an ArrayIndexOutOfBoundsException is thrown. Values are not URL-decoded, and a
        // repeated key keeps its last value.
        String[] url = requestURL.split("\\?");
        String[] splittedParams = url[1].split("\\&");
        Map<String, String> parameters = new HashMap<String, String>();
        for (String s : splittedParams) {
            String[] keyValuePair = s.split("=");
            parameters.put(keyValuePair[0], keyValuePair[1]);
        }
        return parameters;
    }

    public String getSettingsAlternativesMode() {
        return settingsAlternativesMode;
    }

    /**
     * Returns the live list itself, so callers see later clears and additions.
     */
    public ArrayList<Trip> getTrips() {
        return trips;
    }

    public boolean isDoNotShowTripsBeforeCalcTime() {
        return doNotShowTripsBeforeCalcTime;
    }

    public boolean isFirstLastTreatedDifferently() {
        return isFirstLastTreatedDifferently;
    }

    /**
     * Builds the same key as updateLastTripResults; either endpoint being null gives false without
     * touching the cache.
     */
    public boolean isLastResultStored(Odv origin, Odv destination) {
        if (origin != null && destination != null) {
            String efaKey = ProfileManager.getInstance().getActiveEfaKey();
            // get relevant encoding
            String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;
            String key = origin.getParameterString("origin", encoding) + ";"
                    + destination.getParameterString("destination", encoding);
            return lastTripResults.contains(key);
        }
        return false;
    }

    public boolean isRequestRunning() {
        return isRequestRunning;
    }

    /**
     * Parses trITMOTvalue100 as an int and returns true only below 60: "45" gives true, "60" gives
     * false. A missing or non-numeric value makes parseInt throw, which gives false. tripRequest
     * must not be null.
     */
    public boolean isShortWalkDurationSet() {
        HashMap<String, String> additionalParameters = tripRequest.getAdditionalParameters();
        try {
            String duration = additionalParameters.get("trITMOTvalue100");
            int durationInt = Integer.parseInt(duration);
            if (durationInt < 60) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Clears trips and replays the given ones through onContentUpdate with the current tripRequest
     * as source, so the usual storing rules apply and the listener gets onNewTrip for each. With a
     * null listener nothing is stored. The list is neither sorted nor reported as finished.
     */
    public void loadLastTripResults(ArrayList<Trip> trips) {
        this.trips.clear();
        for (final Trip trip : trips) {
            onContentUpdate(tripRequest, trip);
        }
    }

    /**
     * Replays a cached search on a new thread, so all listener callbacks arrive on that thread,
     * not the caller's.
     */
    public void loadLastTripResults(final Odv origin, final Odv destination) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                String efaKey = ProfileManager.getInstance().getActiveEfaKey();
                // get relevant encoding
                String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;
                try {
                    String key = origin.getParameterString("origin", encoding) + ";"
                            + destination.getParameterString("destination", encoding);
                    // A missing entry yields [""], so parseLong below throws and the catch reports
                    // onTripError(-4); isLastResultStored can be checked first.
                    String[] cols = lastTripResults.getString(key, "").split("####");
                    // Sets the last* fields as if a departure search at the stored time had run,
                    // so earlier, later, first and last trip requests work after a replay.
                    lastOrigin = origin;
                    lastDestination = destination;
                    lastTimestamp = Long.parseLong(cols[0]);
                    lastIsArrival = false;

                    // This TripRequest is never started. It serves as the source identity that
                    // onContentUpdate compares against, and as the base the follow-up methods
                    // require to be non-null.
                    tripRequest = new TripRequest(origin, destination, TripHelper.this);
                    TripResponseHandler trh = new TripResponseHandler(new ArrayList<Trip>(), tripRequest);
                    trh.setLiveListener(TripHelper.this);

                    // get relevant encoding
                    String xmlEncoding = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;
                    byte[] b;
                    try {
                        b = cols[1].getBytes(xmlEncoding);
                    } catch (Exception e) {
                        b = cols[1].getBytes();
                    }

                    // Parsing runs synchronously on this background thread; each parsed trip goes
                    // through onContentUpdate before finish is reported.
                    HttpRequest.parseXmlResponse(b, trh);
                    if (listener != null) {
                        listener.onTripRequestFinished(0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (listener != null) {
                        listener.onTripError(-4);
                    }
                }
            }
        });

        t.start();
    }

    @Override
    public void onAborted(HttpRequest request) {
        // Callbacks from superseded requests are ignored, and so is every callback while no
        // listener is set.
        if (request == tripRequest && listener != null) {
            setLastServerContact(System.currentTimeMillis());
            lastRequestDuration = System.currentTimeMillis() - beginRequest;
            isRequestRunning = false;
            if (timeoutTimer != null)
                timeoutTimer.cancel();
            // Forwards the request's own return code as the error.
            listener.onTripError(request.getReturnCode());
        }
    }

    @Override
    public void onContentUpdate(HttpRequest request) {
    }

    @Override
    public void onContentUpdate(Object source, Object newContent) {
        // if trip response was obtained
        if (newContent instanceof Trip && source == tripRequest) {
            setLastServerContact(System.currentTimeMillis());
            // The timeout is cancelled as soon as the first trip arrives, so it only limits the
            // wait for the first result.
            if (timeoutTimer != null)
                timeoutTimer.cancel();
            if (listener != null
                    && AppConfig.getInstance().TripRequest_StoreLastAndFirstTrips == true) {
                Trip trip = (Trip) newContent;
                trips.add(trip);
                listener.onNewTrip(trip);
            }
            // Store the trip; first and last trips only if they are not treated differently
            else if (listener != null) {
                // The tag is set only by requestFirstTrip and requestLastTrip; for all other
                // requests it is null and the trip is stored.
                String tripRequestType = (String) ((TripRequest) source).getTag();
                Trip trip = (Trip) newContent;
                // With isFirstLastTreatedDifferently false every trip is stored; with it true a
                // FirstTripRequest or LastTripRequest trip is skipped, compared ignoring case.
                if (!isFirstLastTreatedDifferently)
                    trips.add(trip);
                else if (!"LastTripRequest".equalsIgnoreCase(tripRequestType)
                        && !"FirstTripRequest".equalsIgnoreCase(tripRequestType)) {
                    trips.add(trip);
                }
                // The listener is told about the trip even when it was not stored, so first/last
                // trips can be shown while earlier/later calculations and sorting never see them.
                listener.onNewTrip(trip);
            }
        }
    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        // Same guard as onAborted: only the current request is handled, and only while a listener
        // is set.
        if (request == tripRequest && listener != null) {
            setLastServerContact(System.currentTimeMillis());
            lastRequestDuration = System.currentTimeMillis() - beginRequest;
            isRequestRunning = false;
            if (timeoutTimer != null)
                timeoutTimer.cancel();

            // Evtl. nochmals mit anderen Einstellungen probieren
            if (settingsAlternativesMode != null && trips.size() == 0) {
                if (settingsAlternativesMode.equals("WalkDuration")) {
                    if (areMOTsExcluded()) {
                        settingsAlternativesMode = "MOTs";
                        requestTripWithAllMOTs();
                        return;
                    }

                    else if (areMobilityOptionsEnabled()) {
                        settingsAlternativesMode = "MobilityRestrictions";
                        requestTripWithoutMobilityOptions();
                        return;
                    }
                } else if (settingsAlternativesMode.equals("MOTs")) {
                    if (areMobilityOptionsEnabled()) {
                        settingsAlternativesMode = "MobilityRestrictions";
                        requestTripWithoutMobilityOptions();
                        return;
                    }
                }
            }

            // sort
            Collections.sort(trips, new Comparator<Trip>() {
                @Override
                public int compare(Trip t1, Trip t2) {
                    return t1.getRealtimeDepartureStamp() - t2.getRealtimeDepartureStamp() != 0 ? (int) (t1.getRealtimeDepartureStamp() - t2
                            .getRealtimeDepartureStamp()) : (int) (t1.getRealtimeArrivalStamp() - t2.getRealtimeArrivalStamp());
                }
            });

            // report finish
            listener.onTripRequestFinished(0);

            // Only non-empty results are cached, keyed by the remembered endpoints rather than by
            // the request's own.
            if (trips != null && trips.size() > 0) {
                updateLastTripResults(lastOrigin, lastDestination, request);
            }
        }
    }

    /**
     * Prunes cached results whose origin/destination pair is no longer among the profile's recent
     * or favorite connections. It runs after each cache write, and each removal is committed at
     * once.
     */
    protected void removeUnusedLastTripResults() {
        Object[] keys = lastTripResults.getAll().keySet().toArray();
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        // get relevant encoding
        String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;
        for (int i = 0; i < keys.length; i++) {
            String key = (String) keys[i];
            // Splits the key at ';' back into the origin and destination parameter strings written
            // by updateLastTripResults, and compares them with strings built the same way.
            String[] cols = key.split(";");

            String originParams = cols[0];
            String destParams = cols[1];

            boolean isStillUsed = false;

            // Check last connections
            ArrayList<Connection> conns = ProfileManager.getInstance().getLastTrips();
            for (Connection con : conns) {
                String o = con.getOrigin().getParameterString("origin", encoding);
                String d = con.getDestination().getParameterString("destination", encoding);
                if (o.equals(originParams) && d.equals(destParams)) {
                    isStillUsed = true;
                    break;
                }
            }

            // Check saved favorite connections
            if (!isStillUsed) {
                ArrayList<FavoriteConnection> favCons = ProfileManager.getInstance().getFavoriteTrips();
                for (FavoriteConnection fcon : favCons) {
                    String o = fcon.getOrigin().getParameterString("origin", encoding);
                    String d = fcon.getDestination().getParameterString("destination", encoding);
                    if (o.equals(originParams) && d.equals(destParams)) {
                        isStillUsed = true;
                        break;
                    }
                }
            }

            if (!isStillUsed) { // Removing the old Result
                lastTripResults.edit().remove(key).commit();
            }
        }
    }

    public void requestEarlierTrips(int count) {
        requestEarlierTrips(count, true);
    }

    /**
     * Does nothing while trips is empty. Otherwise it requests count trips arriving just before
     * the earliest public-transport arrival of the current list.
     */
    public void requestEarlierTrips(int count, boolean noAlt) {
        if (tripRequest == null || lastOrigin == null || lastDestination == null)
            throw new IllegalStateException("No normal trip request was calculated previously!");

        if (trips.size() != 0) {
            setLastServerContact(System.currentTimeMillis());
            String efaKey = ProfileManager.getInstance().getActiveEfaKey();
            AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
            Trip first = null;
            // First pass: find any non-individual trip that either has no realtime explanation
            // (-1) or carries a non-empty additional calculation index. If none exists, a
            // TripCalculationException ends the call.
            for (Trip trip : trips) {
                boolean realTimeExplanationSet = trip.getRealTimeExplanation() != -1;
                boolean additionalTripCalculationIndexSet = trip.getAdditionalTripCalculationIndex() != null
                        && !"".equals(trip.getAdditionalTripCalculationIndex());
                if (!trip.isIndividualTransportTrip() && (!realTimeExplanationSet || additionalTripCalculationIndexSet)) {
                    first = trip;
                    break;
                }
            }
            if (first == null)
                throw new TripCalculationException("No public transport trip !");

            // Second pass: among all non-individual trips, not just those matching the first pass,
            // keep the one with the earliest realtime arrival.
            for (Trip trip : trips) {
                if (!trip.isIndividualTransportTrip() && trip.getRealtimeArrivalStamp() < first.getRealtimeArrivalStamp())
                    first = trip;
            }
            // Example: an earliest arrival at 08:30:00 gives 08:29:00, passed below as an arrival
            // time (true), so the server looks for trips arriving before the current first one.
            long calcTime = first.getRealtimeArrivalStamp() - 60000;
            tripRequest = new TripRequest(lastOrigin, lastDestination, this);
            if (lastVias != null)
                for (ViaPoint via : lastVias)
                    tripRequest.addViaPoint(via);
            tripRequest.setBaseUrl(getCurrentBaseUrl());
            tripRequest.setRequiresEFASession(efa.RequiresSession);
            tripRequest.setUseRealtime(efa.UseRealtime);
            tripRequest.setRealDesc(realDesc);
            tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
            tripRequest.setNumberOfTrips(count);
            tripRequest.getAdditionalParameters().put("calcOneDirection", "1");
            // noAlt adds calcMonoPTTrip, calcMonoTrip and noAlt, all set to 1; otherwise only
            // calcMonoTrip=0 is set.
            if (noAlt) {
                tripRequest.getAdditionalParameters().put("calcMonoPTTrip", "1");
                tripRequest.getAdditionalParameters().put("calcMonoTrip", "1");
                tripRequest.getAdditionalParameters().put("noAlt", "1");
            } else {
                tripRequest.getAdditionalParameters().put("calcMonoTrip", "0");
            }

            if (useCompanionViaCalculationParameters) {
                tripRequest.setUseCompanionViaCalculationParameters(true);
            }

            // Profile parameters are added after the fixed ones, with no exclusion list.
            if (!ignorePersistentParameters)
                ProfileManager.getInstance().addTripParameter(tripRequest.getAdditionalParameters(), null);
            tripRequest.setLiveListener(this);
            tripRequest.setCalcTime(calcTime, true);
            tripRequest.start();
        }
    }

    /**
     * Requests the first trip of the calendar day of date, as a departure at
     * endOfTheDayHour:endOfTheDayMinute. Seconds and milliseconds of date are kept: a date at
     * 14:37:12 with 3:00 gives 03:00:12 on that day. The FirstTripRequest tag lets onContentUpdate
     * keep results out of trips.
     */
    public void requestFirstTrip(long date, int endOfTheDayHour, int endOfTheDayMinute, boolean singleResult) {

        if (tripRequest == null || lastOrigin == null || lastDestination == null)
            throw new IllegalStateException("No normal trip request was calculated previously!");

        setLastServerContact(System.currentTimeMillis());
        // When first/last trips are treated like normal ones, they replace the current list and
        // stop any retry chain; otherwise the current list stays untouched.
        if (!isFirstLastTreatedDifferently) {
            settingsAlternativesMode = null;
            trips.clear();
        }

        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        cal.set(Calendar.HOUR_OF_DAY, endOfTheDayHour);
        cal.set(Calendar.MINUTE, endOfTheDayMinute);
        long calcTime = cal.getTimeInMillis();

        tripRequest = new TripRequest(lastOrigin, lastDestination, this);
        if (lastVias != null)
            for (ViaPoint via : lastVias)
                tripRequest.addViaPoint(via);
        tripRequest.setBaseUrl(getCurrentBaseUrl());
        tripRequest.setRequiresEFASession(efa.RequiresSession);
        tripRequest.setUseRealtime(efa.UseRealtime);
        tripRequest.setRealDesc(realDesc);
        tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
        // With singleResult false, no count is set, so the request's own default applies.
        if (singleResult)
            tripRequest.setNumberOfTrips(1);
        tripRequest.getAdditionalParameters().put("useProxFootSearch", "0");
        tripRequest.getAdditionalParameters().put("calcOneDirection", "1");
        tripRequest.getAdditionalParameters().put("calcMonoPTTrip", "0");
        if (useCompanionViaCalculationParameters) {
            tripRequest.setUseCompanionViaCalculationParameters(true);
        }

        // Unlike normal searches, the configured list of parameters excluded for first/last trips
        // is passed on, so those profile parameters are not added.
        if (!ignorePersistentParameters)
            ProfileManager.getInstance().addTripParameter(tripRequest.getAdditionalParameters(),
                    AppConfig.getInstance().TripRequest_FirstLastTrip_ExcludeParameters);

        tripRequest.setLiveListener(this);
        tripRequest.setCalcTime(calcTime, false);
        tripRequest.setTag("FirstTripRequest");
        tripRequest.start();
    }

    public void requestFirstTrip(long date, int endOfTheDayHour, int endOfTheDayMinute) {
        requestFirstTrip(date, endOfTheDayHour, endOfTheDayMinute, true);
    }

    /**
     * Shortcut for a single last trip.
     */
    public void requestLastTrip(long date, int endOfTheDayHour, int endOfTheDayMinute) {
        requestLastTrip(date, endOfTheDayHour, endOfTheDayMinute, true);
    }

    /**
     * Requests the last trip as an arrival at endOfTheDayHour:endOfTheDayMinute on the day after
     * date, tagged LastTripRequest: a date at 22:10 with 3:00 means arriving by 03:00 of the next
     * day.
     */
    public void requestLastTrip(long date, int endOfTheDayHour, int endOfTheDayMinute, boolean singleResult) {

        if (tripRequest == null || lastOrigin == null || lastDestination == null)
            throw new IllegalStateException("No normal trip request was calculated previously!");

        setLastServerContact(System.currentTimeMillis());
        if (!isFirstLastTreatedDifferently) {
            settingsAlternativesMode = null;
            trips.clear();
        }

        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        // Calendar.add carries over month and year ends, so the last day of a month moves to the
        // first of the next.
        cal.add(Calendar.DATE, 1); // next day
        cal.set(Calendar.HOUR_OF_DAY, endOfTheDayHour);
        cal.set(Calendar.MINUTE, endOfTheDayMinute);
        long calcTime = cal.getTimeInMillis();
        tripRequest = new TripRequest(lastOrigin, lastDestination, this);
        if (lastVias != null)
            for (ViaPoint via : lastVias)
                tripRequest.addViaPoint(via);
        tripRequest.setBaseUrl(getCurrentBaseUrl());
        tripRequest.setRequiresEFASession(efa.RequiresSession);
        tripRequest.setUseRealtime(efa.UseRealtime);
        tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
        if (singleResult)
            tripRequest.setNumberOfTrips(1);
        tripRequest.getAdditionalParameters().put("useProxFootSearch", "0");
        tripRequest.getAdditionalParameters().put("calcOneDirection", "1");
        tripRequest.getAdditionalParameters().put("calcMonoPTTrip", "0");
        if (useCompanionViaCalculationParameters) {
            tripRequest.setUseCompanionViaCalculationParameters(true);
        }

        if (!ignorePersistentParameters)
            ProfileManager.getInstance().addTripParameter(tripRequest.getAdditionalParameters(),
                    AppConfig.getInstance().TripRequest_FirstLastTrip_ExcludeParameters);

        tripRequest.setLiveListener(this);
        tripRequest.setCalcTime(calcTime, true);
        tripRequest.setTag("LastTripRequest");
        tripRequest.start();
    }

    public void requestLaterTrips(int count) {
        requestLaterTrips(count, true);
    }

    /**
     * Does nothing while trips is empty. Otherwise it requests count trips departing one minute
     * after the chosen last departure.
     */
    public void requestLaterTrips(int count, boolean noAlt) {
        if (tripRequest == null || lastOrigin == null || lastDestination == null)
            throw new IllegalStateException("No normal trip request was calculated previously!");

        if (trips.size() != 0) {
            setLastServerContact(System.currentTimeMillis());
            String efaKey = ProfileManager.getInstance().getActiveEfaKey();
            AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
            Trip last = null;
            // Walks backwards from the latest departure of the sorted list and takes the first
            // trip that has no realtime explanation or has a non-empty additional calculation
            // index.
            for (int i = trips.size() - 1; i >= 0; i--) {
                Trip trip = trips.get(i);
                boolean realTimeExplanationSet = trip.getRealTimeExplanation() != -1;
                boolean additionalTripCalculationIndexSet = trip.getAdditionalTripCalculationIndex() != null
                        && !"".equals(trip.getAdditionalTripCalculationIndex());
                if (!realTimeExplanationSet || additionalTripCalculationIndexSet) {
                    last = trip;
                    break;
                }
            }
            // When no trip qualifies, the last trip in the list is used anyway.
            if (last == null)
                last = trips.get(trips.size() - 1);
            // Example: a last departure at 17:42:00 gives 17:43:00, passed as a departure time
            // (false).
            long calcTime = last.getRealtimeDepartureStamp() + 60000;
            tripRequest = new TripRequest(lastOrigin, lastDestination, this);
            if (lastVias != null)
                for (ViaPoint via : lastVias)
                    tripRequest.addViaPoint(via);
            tripRequest.setBaseUrl(getCurrentBaseUrl());
            tripRequest.setRequiresEFASession(efa.RequiresSession);
            tripRequest.setUseRealtime(efa.UseRealtime);
            tripRequest.setRealDesc(realDesc);
            tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
            tripRequest.setNumberOfTrips(count);
            tripRequest.getAdditionalParameters().put("calcOneDirection", "1");
            tripRequest.getAdditionalParameters().put("calcMonoPTTrip", "0");
            tripRequest.getAdditionalParameters().put("calcMonoTrip", "0");
            if (noAlt) {
                tripRequest.getAdditionalParameters().put("noAlt", "1");
            }
            if (useCompanionViaCalculationParameters) {
                tripRequest.setUseCompanionViaCalculationParameters(true);
            }

            if (!ignorePersistentParameters)
                ProfileManager.getInstance().addTripParameter(tripRequest.getAdditionalParameters(), null);
            tripRequest.setLiveListener(this);
            tripRequest.setCalcTime(calcTime, false);
            tripRequest.start();
        }
    }

    /**
     * Recalculates from the trip's origin to the leg's destination, arriving one minute before
     * that leg arrives, as a single trip with noAlt and calcOneDirection forced over profile
     * values. Because it goes through the main requestTrips, trips is cleared and
     * lastOrigin/lastDestination become these endpoints, which later earlier/later calls and the
     * cache then use.
     */
    public void requestShiftedTripEarlier(Trip trip, PartialTrip pt) {
        Odv origin = trip.getOrigin();
        Odv dest = pt.getDestination();
        long time = pt.getArrivalStamp() - 60000;
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
        HashMap<String, String> forcedParams = new HashMap<String, String>();
        forcedParams.put("noAlt", "1");
        forcedParams.put("calcOneDirection", "1");
        requestTrips(origin, dest, null, time, true, 1, efa, forcedParams, null);
    }

    /**
     * Mirror of requestShiftedTripEarlier: from the leg's origin to the trip's destination,
     * departing one minute after the leg departs, with the same forced parameters and the same
     * effect on the last* fields.
     */
    public void requestShiftedTripLater(Trip trip, PartialTrip pt) {
        Odv origin = pt.getOrigin();
        Odv dest = trip.getDestination();
        long time = pt.getDepartureStamp() + 60000;
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
        HashMap<String, String> forcedParams = new HashMap<String, String>();
        forcedParams.put("noAlt", "1");
        forcedParams.put("calcOneDirection", "1");
        requestTrips(origin, dest, null, time, false, 1, efa, forcedParams, null);
    }

    /**
     * A count of -1 leaves the choice to the default-count logic of the main overload.
     */
    public void requestTrips(final Odv origin, final Odv destination, final List<ViaPoint> vias, final long timestamp,
                             final boolean isArrival) {
        requestTrips(origin, destination, vias, timestamp, isArrival, -1);
    }

    protected void requestTrips(final Odv origin, final Odv destination, final List<ViaPoint> vias,
                                final long timestamp, final boolean isArrival, final AppConfig.EfaConfig efa) {
        requestTrips(origin, destination, vias, timestamp, isArrival, -1, efa, null, null);
    }

    /**
     * Uses the pinned config if set, otherwise the active profile's config at call time.
     */
    public void requestTrips(final Odv origin, final Odv destination, final List<ViaPoint> vias,
                             final long timestamp, final boolean isArrival, final int numberOfTrips) {

        if (efaConfig != null)
            requestTrips(origin, destination, vias, timestamp, isArrival, efaConfig);
        else {
            String efaKey = ProfileManager.getInstance().getActiveEfaKey();
            AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
            requestTrips(origin, destination, vias, timestamp, isArrival, numberOfTrips, efa, null, null);
        }
    }

    /**
     * Main search entry point that all requestTrips overloads reach. It replaces any running
     * request, resets the result list and retry mode, and remembers the parameters for follow-up
     * calls.
     */
    protected void requestTrips(final Odv origin, final Odv destination, final List<ViaPoint> vias,
                                final long timestamp, final boolean isArrival, final int numberOfTrips, final AppConfig.EfaConfig efa,
                                final HashMap<String, String> whitelistParameters, final ArrayList<String> blacklistParameters) {
        // The old request is aborted before it is replaced; any late callbacks it still makes fail
        // the identity checks anyway.
        if (tripRequest != null)
            tripRequest.abort();

        setLastServerContact(System.currentTimeMillis());
        settingsAlternativesMode = null;
        trips.clear();
        lastOrigin = origin;
        lastDestination = destination;
        lastVias = vias;
        lastTimestamp = timestamp;
        lastIsArrival = isArrival;
        // -1 means now for the remembered time only; the request itself receives timestamp as
        // passed.
        if (lastTimestamp == -1)
            lastTimestamp = System.currentTimeMillis();
        tripRequest = new TripRequest(origin, destination, this);
        // Disability routing comes from the profile's preferences, with the AppConfig value as
        // default when the preference is unset.
        tripRequest.setDisabilityRouting(ProfileManager.getInstance().getCurrentEfaPrefs()
                .getBoolean("useDisabilityAccess", AppConfig.getInstance().TripCalculation_useDisabilityAccess));
        // Add the vias
        if (vias != null)
            for (ViaPoint via : vias)
                tripRequest.addViaPoint(via);

        tripRequest.setBaseUrl(getCurrentBaseUrl());
        tripRequest.setRequiresEFASession(efa.RequiresSession);
        tripRequest.setUseRealtime(efa.UseRealtime);
        tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
        tripRequest.setLiveListener(this);
        // A positive numberOfTrips wins; otherwise the configured default is used unless it is -1,
        // in which case no count is set.
        if (numberOfTrips > 0)
            tripRequest.setNumberOfTrips(numberOfTrips);
        else if (AppConfig.getInstance().TripRequest_DefaultNumberOfTrips != -1)
            tripRequest.setNumberOfTrips(AppConfig.getInstance().TripRequest_DefaultNumberOfTrips);

        if (useCompanionViaCalculationParameters) {
            tripRequest.setUseCompanionViaCalculationParameters(true);
        }
        if (doNotShowTripsBeforeCalcTime)
            tripRequest.setDoNotShowTripsBeforeCalcTime(true);

        if (realDesc > 0)
            tripRequest.setRealDesc(realDesc);

        tripRequest.setCalcTime(timestamp, isArrival);

        // Adding the persistent trip parameters of the profile
        if (!ignorePersistentParameters)
            ProfileManager.getInstance().addTripParameter(tripRequest.getAdditionalParameters(), null);

        // Adding the forced parameters (that could override the persistent parameters)
        if (whitelistParameters != null) {
            Iterator<String> iter = whitelistParameters.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                String val = whitelistParameters.get(key);
                tripRequest.getAdditionalParameters().put(key, val);
            }
        }

        if (blacklistParameters != null) {
            for (String key : blacklistParameters)
                tripRequest.getAdditionalParameters().remove(key);
        }

        // Set before start so that a quick response can still clear it.
        isRequestRunning = true;

        tripRequest.start();
        // The timer starts after the request and records beginRequest for lastRequestDuration.
        startTimeoutTimer();

        if (AppConfig.getInstance().HERMES_Support_Enabled) {
            // The URL is generated only for this debug log.
            String url = tripRequest.generateUrl();
            Log.d("TripHelper", "fire a trip request: " + url);
        }
    }

    public void requestTrips(final Odv origin, final Odv destination, final long timestamp, final boolean isArrival) {
        if (efaConfig != null)
            requestTrips(origin, destination, null, timestamp, isArrival, efaConfig);
        else {
            String efaKey = ProfileManager.getInstance().getActiveEfaKey();
            AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
            requestTrips(origin, destination, null, timestamp, isArrival, efa);
        }
    }

    public void requestTrips(final Odv origin, final Odv destination, final long timestamp, final boolean isArrival,
                             final HashMap<String, String> forcedAdditionalParamters) {
        requestTrips(origin, destination, null, timestamp, isArrival, forcedAdditionalParamters);
    }

    public void requestTrips(final Odv origin, final Odv destination, final List<ViaPoint> vias, final long timestamp,
                             final boolean isArrival, final HashMap<String, String> forcedAdditionalParamters) {
        if (efaConfig != null)
            requestTrips(origin, destination, vias, timestamp, isArrival, -1, efaConfig, forcedAdditionalParamters,
                    null);
        else {
            String efaKey = ProfileManager.getInstance().getActiveEfaKey();
            AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
            requestTrips(origin, destination, vias, timestamp, isArrival, -1, efa, forcedAdditionalParamters, null);
        }
    }

    /**
     * Runs one search per configuration key, skipping keys without a config. Each call goes
     * through the main requestTrips, which aborts the previous tripRequest and clears trips before
     * starting the next.
     */
    public void requestTrips(final Odv origin, final Odv destination, final long timestamp, final boolean isArrival,
                             final String[] efaKeys) {

        for (String key : efaKeys) {
            AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(key);
            if (efa != null)
                requestTrips(origin, destination, null, timestamp, isArrival, efa);
        }
    }

    /**
     * Starts the retry chain with longer walks; onResponseReceived continues it while results stay
     * empty. A normal search must have run first.
     */
    public void requestTripsAndTryDifferentSettings() {
        settingsAlternativesMode = "WalkDuration";
        requestTripWithLongerWalks();
    }

    public void requestTripsWalkOnly(Odv origin, Odv destination) {
        requestTripsWalkOnly(origin, destination, -1);
    }

    /**
     * Builds a single walking-only search from the given endpoints. It does not abort the running
     * request and leaves the last* fields, trips and the retry mode untouched. A timestamp of -1
     * means now, as a departure. Session and realtime settings of the config are not applied.
     */
    public void requestTripsWalkOnly(Odv origin, Odv destination, long timestamp) {
        tripRequest = new TripRequest(origin, destination, this);
        tripRequest.setBaseUrl(getCurrentBaseUrl());
        tripRequest.setLiveListener(this);
        if (timestamp != -1)
            tripRequest.setCalcTime(timestamp, false);
        else
            tripRequest.setCalcTime(DateTimeHelper.now(), false);
        tripRequest.setNumberOfTrips(1);

        tripRequest.getAdditionalParameters().put("itOptionsActive", "1");
        tripRequest.getAdditionalParameters().put("computeMonomodalTripPedestrian", "1");
        tripRequest.getAdditionalParameters().put("onlyITPedestrian", "1");
        tripRequest.getAdditionalParameters().put("trITMOTvalue100", "60");

        isRequestRunning = true;
        tripRequest.start();
        startTimeoutTimer();
    }

    /**
     * Repeats the last search with one line excluded. A normal search must have run first.
     */
    public void requestTripsWithoutLine(String line) {
        if (tripRequest == null || lastOrigin == null || lastDestination == null)
            throw new IllegalStateException("No normal trip request was calculated previously!");

        if (tripRequest != null)
            tripRequest.abort();

        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
        trips.clear();

        setLastServerContact(System.currentTimeMillis());

        // The parameter map of the previous request is reused as the same object and then given to
        // the new request. selLine and mustExcl are added only if absent, while mustExclLine is
        // replaced each call with spaces encoded, so "S 1" becomes "S%201".
        HashMap<String, String> params = tripRequest.getAdditionalParameters();
        if (!params.containsKey("selLine"))
            params.put("selLine", "1");
        if (!params.containsKey("mustExcl"))
            params.put("mustExcl", "1");
        params.put("mustExclLine", line.replaceAll(" ", "%20"));

        tripRequest = new TripRequest(lastOrigin, lastDestination, this);
        if (lastVias != null)
            for (ViaPoint via : lastVias)
                tripRequest.addViaPoint(via);

        if (useCompanionViaCalculationParameters) {
            tripRequest.setUseCompanionViaCalculationParameters(true);
        }

        tripRequest.setBaseUrl(getCurrentBaseUrl());
        tripRequest.setRequiresEFASession(efa.RequiresSession);
        tripRequest.setUseRealtime(efa.UseRealtime);
        tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
        tripRequest.setAdditionalParameters(params);
        tripRequest.setLiveListener(this);
        // Reuses the remembered time and direction of the last normal search.
        tripRequest.setCalcTime(lastTimestamp, lastIsArrival);
        isRequestRunning = true;
        tripRequest.start();
        startTimeoutTimer();
    }

    /**
     * Repeats the last search with all modes of transport allowed: the previous parameters are
     * copied without any exclMOT_ key, so {exclMOT_0=1, noAlt=1} becomes {noAlt=1}. Only the given
     * vias are added; an empty list means none.
     */
    public void requestTripWithAllMOTs(@NonNull List<ViaPoint> vias) {
        if (tripRequest == null || lastOrigin == null || lastDestination == null)
            throw new IllegalStateException("No normal trip request was calculated previously!");

        if (tripRequest != null)
            tripRequest.abort();

        setLastServerContact(System.currentTimeMillis());
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
        trips.clear();

        HashMap<String, String> params = tripRequest.getAdditionalParameters();
        tripRequest = new TripRequest(lastOrigin, lastDestination, this);
        if (vias.size() > 0)
            for (ViaPoint via : vias)
                tripRequest.addViaPoint(via);

        tripRequest.setBaseUrl(getCurrentBaseUrl());
        tripRequest.setRequiresEFASession(efa.RequiresSession);
        tripRequest.setUseRealtime(efa.UseRealtime);
        tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
        tripRequest.setLiveListener(this);
        tripRequest.setCalcTime(lastTimestamp, lastIsArrival);
        HashMap<String, String> filteredParams = new HashMap<String, String>();
        Iterator<String> keys = params.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.startsWith("exclMOT_"))
                filteredParams.put(key, params.get(key));
        }
        tripRequest.setAdditionalParameters(filteredParams);

        isRequestRunning = true;
        tripRequest.start();
        startTimeoutTimer();
    }

    /**
     * Passes an empty list, so this retry runs without vias.
     */
    public void requestTripWithAllMOTs() {
        requestTripWithAllMOTs(new ArrayList<ViaPoint>());
    }

    /**
     * Repeats the last search, without vias, with trITMOTvalue100 forced to "60" and every other
     * previous parameter copied; isShortWalkDurationSet is then false. A normal search must have
     * run first.
     */
    public void requestTripWithLongerWalks() {
        if (tripRequest == null || lastOrigin == null || lastDestination == null)
            throw new IllegalStateException("No normal trip request was calculated previously!");

        if (tripRequest != null)
            tripRequest.abort();

        setLastServerContact(System.currentTimeMillis());
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
        trips.clear();

        HashMap<String, String> params = tripRequest.getAdditionalParameters();
        tripRequest = new TripRequest(lastOrigin, lastDestination, this);
        tripRequest.setBaseUrl(getCurrentBaseUrl());
        tripRequest.setRequiresEFASession(efa.RequiresSession);
        tripRequest.setUseRealtime(efa.UseRealtime);
        tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
        tripRequest.setLiveListener(this);
        tripRequest.setCalcTime(lastTimestamp, lastIsArrival);
        HashMap<String, String> filteredParams = new HashMap<String, String>();
        Iterator<String> keys = params.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals("trITMOTvalue100"))
                filteredParams.put(key, params.get(key));
        }
        filteredParams.put("trITMOTvalue100", "60");
        tripRequest.setAdditionalParameters(filteredParams);

        isRequestRunning = true;
        tripRequest.start();
        startTimeoutTimer();
    }

    /**
     * Repeats the last search, without vias, with the four accessibility keys dropped from the
     * copied parameters: {wheelchair=true, noAlt=1} becomes {noAlt=1}.
     */
    public void requestTripWithoutMobilityOptions() {
        if (tripRequest == null || lastOrigin == null || lastDestination == null)
            throw new IllegalStateException("No normal trip request was calculated previously!");

        if (tripRequest != null)
            tripRequest.abort();

        setLastServerContact(System.currentTimeMillis());
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
        trips.clear();

        HashMap<String, String> params = tripRequest.getAdditionalParameters();
        tripRequest = new TripRequest(lastOrigin, lastDestination, this);
        tripRequest.setBaseUrl(getCurrentBaseUrl());
        tripRequest.setRequiresEFASession(efa.RequiresSession);
        tripRequest.setUseRealtime(efa.UseRealtime);
        tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
        tripRequest.setLiveListener(this);
        tripRequest.setCalcTime(lastTimestamp, lastIsArrival);
        HashMap<String, String> filteredParams = new HashMap<String, String>();
        Iterator<String> keys = params.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals("noSolidStairs") && !key.equals("noEscalators") && !key.equals("noElevators") && !key.equals("wheelchair"))
                filteredParams.put(key, params.get(key));
        }
        tripRequest.setAdditionalParameters(filteredParams);

        isRequestRunning = true;
        tripRequest.start();
        startTimeoutTimer();
    }

    /**
     * Delegates saving to OfflineTripResultsManager, passing the remembered endpoints and the
     * current request.
     */
    public boolean saveConnectionTripResults(Context context) {
        return OfflineTripResultsManager.getInstance().saveConnectionTripResults(context, lastOrigin, lastDestination,
                tripRequest);
    }

    /**
     * @param doNotShowTripsBeforeCalcTime Set TRUE to hide trips before the calculation time.
     *                                     Initially it's set to FALSE
     */
    public void setDoNotShowTripsBeforeCalcTime(boolean doNotShowTripsBeforeCalcTime) {
        this.doNotShowTripsBeforeCalcTime = doNotShowTripsBeforeCalcTime;
    }

    /**
     * Sets the EFA config to use instead of the one of the active profile.
     *
     * @param efaConfig the EFA config, or null to use the active one
     */
    public void setEfaConfig(AppConfig.EfaConfig efaConfig) {
        this.efaConfig = efaConfig;
    }

    /**
     * The isFirstLastTreatedDifferently is by default true. Then trips of first/last trip requests
     * are not added to the trip list (unless AppConfig.TripRequest_StoreLastAndFirstTrips is set).
     *
     * @param isFirstLastTreatedDifferently whether first/last trips are treated differently
     */
    public void setFirstLastTreatedDifferently(boolean isFirstLastTreatedDifferently) {
        this.isFirstLastTreatedDifferently = isFirstLastTreatedDifferently;
    }

    /**
     * If set, the persistent trip parameters of the profile are not added to the requests.
     *
     * @param ignorePersistentParameters whether to ignore the persistent parameters
     */
    public void setIgnorePersistentParameters(boolean ignorePersistentParameters) {
        this.ignorePersistentParameters = ignorePersistentParameters;
    }

    /**
     * Synchronized together with the getter, so callbacks and timers on other threads see the
     * latest value.
     */
    public synchronized void setLastServerContact(long lastServerContact) {
        this.lastServerContact = lastServerContact;
    }

    public void setListener(TripListenerListener tripListener) {
        listener = tripListener;
    }

    /**
     * See the realDesc field for how each request kind passes it on.
     */
    public void setRealDesc(int realDesc) {
        this.realDesc = realDesc;
    }

    /**
     * Enables the companion via calculation parameters for the trip requests.
     *
     * @param useCompanionViaCalculationParameters whether to use them
     */
    public void setUseCompanionViaCalculationParameters(boolean useCompanionViaCalculationParameters) {
        this.useCompanionViaCalculationParameters = useCompanionViaCalculationParameters;
    }

    /**
     * Cancels any earlier timer and schedules a new one on a fresh Timer thread. After
     * HttpRequest.CONNECTION_TIMEOUT milliseconds it aborts the request and reports -3. The first
     * trip, the response or an abort cancel it first.
     */
    protected void startTimeoutTimer() {
        try {
            beginRequest = System.currentTimeMillis();
            if (timeoutTimer != null)
                timeoutTimer.cancel();
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                public void run() {
                    // Runs on the Timer thread and reads tripRequest when it fires, so it aborts
                    // whatever request is current at that moment.
                    tripRequest.abort();
                    if (listener != null)
                        listener.onTripError(-3);
                }
            }, HttpRequest.CONNECTION_TIMEOUT);
        } catch (Exception e) {
            // Failures while scheduling are only logged; the request keeps running without a
            // timeout.
            android.util.Log.e("startTimeoutTimer()", e.getMessage());
        }
    }

    /**
     * Saving the last Trip Results into the preferences.
     *
     * @param origin
     * @param destination
     * @param request     The original http TripResponse
     */
    protected void updateLastTripResults(Odv origin, Odv destination, HttpRequest request) {
        // A null origin or one of the current-position type is never cached.
        if (origin != null && !origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
            String efaKey = ProfileManager.getInstance().getActiveEfaKey();
            // getting the correct encoding for the URL parsing
            String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;

            try {
                String key = origin.getParameterString("origin", encoding) + ";"
                        + destination.getParameterString("destination", encoding);

                // The finished request must be a TripRequest; its raw response bytes are decoded
                // with XMLEncoding, falling back to the platform default when that fails.
                byte[] response = ((TripRequest) request).getResponse();

                // get relevant encoding
                String xmlEncoding = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;
                String s;
                try {
                    s = new String(response, xmlEncoding);
                } catch (Exception e) {
                    s = new String(response);
                }

                // commit writes synchronously in the "<timestamp>####<xml>" layout; the same XML
                // is also published to GlobalDataManager under "TripResponse".
                lastTripResults.edit().putString(key, lastTimestamp + "####" + s).commit();
                GlobalDataManager.getInstance().saveGlobalValue("TripResponse", s);
            } catch (Exception ex) {
                android.util.Log.e("TripHelper", "Exception: " + ex.getMessage());
                ex.printStackTrace();
            }
            // Pruning runs even when the write above failed.
            removeUnusedLastTripResults();
        }
    }
}
