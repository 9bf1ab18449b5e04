/*
 * Builds and runs departure queries for a stop, gathers the departures that arrive one by one
 * through live updates, and reports progress to a single DepartureListener. Each request method
 * aborts any earlier request, clears the shared departures list, stores the query as the current
 * request and arms a timeout timer. Callbacks only count when they come from that current request.
 * When a fallback mode is set and a response brings no departures, onResponseReceived starts
 * another query with relaxed settings. The re-query methods rebuild from the previous request's
 * parameters, so one of the normal request methods must have run first.
 */
package com.ixvatro.efa.content;

import android.content.Context;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.departure.DepartureRequest;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as both the HTTP listener and the live-update listener of every DepartureRequest it
 * creates, so responses, aborts and single departures all come back through this object.
 */
public class DepartureHelper implements IHttpListener, LiveUpdateListener {

    // a reference to the current departure request ...
    private DepartureRequest departureRequest = null;

    // ...and the received departures.
    private final ArrayList<Departure> departures = new ArrayList<Departure>();

    /**
     * Set to true just before each request starts, and set back to false only when the current
     * request responds or is aborted. The timeout timer does not change it.
     */
    private boolean isRequestRunning = false;

    /**
     * Origin of the last normal query. requestDeparturesWithAllMOTs,
     * requestDeparturesWithLongerWalks and requestDeparturesWithoutMobilityOptions reuse it when
     * they repeat the query with relaxed settings.
     */
    private Odv lastOrigin;

    /**
     * Whether the last normal query asked for arrivals instead of departures. The re-query methods
     * reuse it.
     */
    private boolean lastIsArrival = false;

    /**
     * Time of the last normal query. A value of -1 is replaced by the current time, so re-queries
     * send a concrete time.
     */
    private long lastTimestamp;

    /**
     * Starts at construction time. It is refreshed at each request start, each live departure,
     * each response and each abort of the current request. The getter and setter are synchronized,
     * so other threads read the latest value.
     */
    private long lastServerContact = System.currentTimeMillis();

    /**
     * When this is null, responses and aborts are ignored, and live departures are not even stored
     * in the list.
     */
    private DepartureListener listener = null;

    // used for notes regarding a toggled setting for a special departure query
    private String settingsAlternativesMode = null;

    // the efa configuration
    private AppConfig.EfaConfig efaConfig = null;

    // the timeout timer
    private Timer timeoutTimer;

    /**
     * Only the listener is kept; the context is not stored.
     */
    public DepartureHelper(Context context, DepartureListener listener) {
        this.listener = listener;
    }

    /**
     * Aborts only a request that is still active. The timeout timer is not cancelled here.
     */
    public void abort() {
        if (departureRequest != null && departureRequest.isActive()) {
            departureRequest.abort();
        }
    }

    /**
     * Scans the current request's extra parameters for any of the four mobility keys with the
     * value "true". For example, wheelchair="false" with noElevators="true" gives true. If no
     * request exists yet, the result is false.
     */
    public boolean areMobilityOptionsEnabled() {
        boolean result = false;
        if (departureRequest != null) {
            HashMap<String, String> parameter = departureRequest.getAdditionalParameters();
            Iterator<String> iterator = parameter.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = parameter.get(key);
                // These are the same four keys that requestDeparturesWithoutMobilityOptions strips
                // out.
                if (key.equals("noSolidStairs") || key.equals("noEscalators")
                        || key.equals("noElevators") || key.equals("wheelchair")) {
                    if (value.equals("true")) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reports whether any means-of-transport exclusion is present, judged by key prefix alone. The
     * value of the key is not checked.
     */
    public boolean areMOTsExcluded() {
        boolean result = false;
        if (departureRequest != null) {
            HashMap<String, String> parameter = departureRequest.getAdditionalParameters();
            Iterator<String> iterator = parameter.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // The same prefix is filtered out by requestDeparturesWithAllMOTs.
                if (key.startsWith("exclMOT_")) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * get the current baseUrl.
     * 
     * @return the current baseUrl.
     */
    protected String getCurrentBaseUrl() {
        // An EfaConfig set through setEfaConfig takes precedence. Otherwise the config of the
        // profile's active EFA key is used.
        AppConfig.EfaConfig efaConfig = this.efaConfig;
        if (efaConfig == null) {
            String efaKey = ProfileManager.getInstance().getActiveEfaKey();
            efaConfig = AppConfig.getInstance().EfaConfigs.get(efaKey);
        }

        // get the baseUrl to be used for departure requests
        String baseUrl = efaConfig.DepartureRequest_BaseUrl;

        // if no departure baseUrl exists, use the normal one
        if (baseUrl == null)
            baseUrl = efaConfig.BaseUrl;

        return baseUrl;
    }

    /**
     * Returns the live list itself. The next request clears it, and the next response sorts it in
     * place.
     */
    public ArrayList<Departure> getDepartures() {
        return departures;
    }

    /**
     * Read together with setLastServerContact from other threads, which is why both are
     * synchronized.
     */
    public synchronized long getLastServerContact() {
        return lastServerContact;
    }

    public String getSettingsAlternativesMode() {
        return settingsAlternativesMode;
    }

    /**
     * True from the start of a request until the current request responds or is aborted.
     */
    public boolean isRequestRunning() {
        return isRequestRunning;
    }

    /**
     * True when the walk duration parameter parses to less than 60. For example, "30" gives true,
     * while "60" (the value requestDeparturesWithLongerWalks sets) gives false.
     */
    public boolean isShortWalkDurationSet() {
        boolean result = false;

        if (departureRequest != null) {
            HashMap<String, String> parameter = departureRequest.getAdditionalParameters();

            try {
                String value = parameter.get("trITMOTvalue100");
                // A missing or non-numeric value makes parseInt throw. The exception is swallowed,
                // so the result stays false.
                int duration = Integer.parseInt(value);
                if (duration < 60)
                    result = true;
            } catch (Exception e) {
            }
        }

        return result;
    }

    @Override
    public void onAborted(HttpRequest request) {
        // Only the current request's abort stops the timer, so a superseded request leaves the
        // current request's timer running.
        if (request == departureRequest && timeoutTimer != null)
            timeoutTimer.cancel();
        // Callbacks from an older request that was replaced are ignored.
        if (request == departureRequest && listener != null) {
            setLastServerContact(System.currentTimeMillis());
            isRequestRunning = false;
            listener.onDepartureError(request.getReturnCode());
        }
    }

    @Override
    public void onContentUpdate(HttpRequest request) {
    }

    /**
     * Receives single departures as they stream in. Unlike the other callbacks, it does not check
     * which request sent them.
     */
    @Override
    public void onContentUpdate(Object source, Object newContent) {
        // Other content types are ignored.
        if (newContent instanceof Departure) {
            setLastServerContact(System.currentTimeMillis());
            // The first live departure cancels the timeout, so a slow but streaming request is not
            // cut off.
            if (timeoutTimer != null)
                timeoutTimer.cancel();

            if (listener != null) {
                Departure dep = (Departure) newContent;
                departures.add(dep);
                listener.onNewDeparture(dep);
            }
        }
    }

    /**
     * Handles only the response of the current request. Responses from superseded requests fall
     * through without effect.
     */
    @Override
    public void onResponseReceived(HttpRequest request) {
        // if the current departure request is finished ...
        if (request == departureRequest && listener != null) {
            setLastServerContact(System.currentTimeMillis());
            isRequestRunning = false;
            if (timeoutTimer != null)
                timeoutTimer.cancel();

            // Fallback chain, tried only while a mode is set and nothing was found: WalkDuration,
            // then MOTs, then MobilityRestrictions. Example: if mode is WalkDuration, the list is
            // empty and an exclMOT_ key is present, the mode becomes MOTs and all modes of
            // transport are requested. If that is empty too and wheelchair="true", the mode
            // becomes MobilityRestrictions and the mobility options are dropped.
            if (settingsAlternativesMode != null && departures.size() == 0) {
                if (settingsAlternativesMode.equals("WalkDuration")) {
                    // Each return skips the finish callback; the new request's response will run
                    // this method again. If neither relaxation applies, control falls through and
                    // an empty result is reported.
                    if (areMOTsExcluded()) {
                        settingsAlternativesMode = "MOTs";
                        requestDeparturesWithAllMOTs();
                        return;
                    } else if (areMobilityOptionsEnabled()) {
                        settingsAlternativesMode = "MobilityRestrictions";
                        requestDeparturesWithoutMobilityOptions();
                        return;
                    }
                } else if (settingsAlternativesMode.equals("MOTs")) {
                    if (areMobilityOptionsEnabled()) {
                        settingsAlternativesMode = "MobilityRestrictions";
                        requestDeparturesWithoutMobilityOptions();
                        return;
                    }
                }
            }

            // Departures arrive in server order. Sorting by realtime departure time, earliest
            // first, puts them into board order before the listener is told.
            Collections.sort(departures, new Comparator<Departure>() {
                public int compare(Departure d1, Departure d2) {
                	return (int)(d1.getRealtimeDepartureTime() - d2.getRealtimeDepartureTime());
                }
            });

            // Reports a finished request with match status 0.
            listener.onDepartureRequestFinished(0);
        }
    }

    /**
     * A count of -1 adds no limit parameter, because only positive counts are sent.
     */
    public void requestDepartures(Odv origin, long timestamp, boolean isArrival) {
        requestDepartures(origin, timestamp, isArrival, -1);
    }

    /**
     * Starts a new normal query. Clearing settingsAlternativesMode ends any running fallback
     * chain.
     */
    public void requestDepartures(Odv origin, long timestamp, boolean isArrival, int numberOfDepartures) {
        if (departureRequest != null)
            departureRequest.abort();
        settingsAlternativesMode = null;

        setLastServerContact(System.currentTimeMillis());
        departures.clear();

        // get the efa configuration
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);

        // save all data
        lastOrigin = origin;
        // These values are the ones the re-query methods reuse.
        lastTimestamp = timestamp;
        lastIsArrival = isArrival;

        // -1 has a special meaning: use the current time instead
        if (lastTimestamp == -1)
            lastTimestamp = System.currentTimeMillis();

        // create the departureRequest
        departureRequest = new DepartureRequest(origin, this);
        // The base URL is set before the request starts. getCurrentBaseUrl prefers the
        // departure-specific URL.
        departureRequest.setBaseUrl(getCurrentBaseUrl());
        departureRequest.setLiveListener(this);

        // An explicit useRealtime preference (1 means on, any other value means off) overrides the
        // EFA config's UseRealtime default. The re-query methods repeat the same rule.
        if (ProfileManager.getInstance().getEfaPreferences().contains("useRealtime")) {
            if (ProfileManager.getInstance().getEfaPreferences().getInt("useRealtime", 1) == 1)
                departureRequest.setUseRealtime(true);
            else
                departureRequest.setUseRealtime(false);
        } else
            departureRequest.setUseRealtime(efa.UseRealtime);

        departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
        departureRequest.setDepartureTime(timestamp, isArrival);
        // ProfileManager fills the parameter map in place. These are the parameters the later
        // re-query methods copy and adjust.
        ProfileManager.getInstance().addDepartureParameter(departureRequest.getAdditionalParameters());
        // Example: numberOfDepartures 20 adds limit=20, while 0 or -1 adds nothing.
        if (numberOfDepartures > 0)
            departureRequest.getAdditionalParameters().put("limit", "" + numberOfDepartures);

        // start the request
        isRequestRunning = true;
        // Started before the timer is armed, so a synchronous failure still leaves a timer running
        // for this request.
        departureRequest.start();

        // the timeout timer
        startTimeoutTimer();
    }

    /**
     * Queries departures for the single stopping point of the origin instead of the whole stop
     * area. Unlike the other request methods, it sets no base URL and no realtime flag here.
     */
    public void requestDeparturesForBusPoints(Odv origin, long timestamp, boolean isArrival) {
        if (departureRequest != null)
            departureRequest.abort();
        settingsAlternativesMode = null;

        setLastServerContact(System.currentTimeMillis());
        departures.clear();

        // get the efa configuration
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);

        // save all data
        lastOrigin = origin;
        lastTimestamp = timestamp;
        lastIsArrival = isArrival;

        // -1 has a special meaning: use the current time instead
        if (lastTimestamp == -1)
            lastTimestamp = System.currentTimeMillis();

        // create the departureRequest
        departureRequest = new DepartureRequest(origin, this);
        departureRequest.setLiveListener(this);

        // Turns off the use of all stops and of stop points for this request.
        departureRequest.setUseAllStops(false);
        departureRequest.setUseStopPoints(false);

        departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
        departureRequest.setDepartureTime(timestamp, isArrival);
        ProfileManager.getInstance().addDepartureParameter(departureRequest.getAdditionalParameters());

        // The profile parameters are copied without useProxFootSearch and limit, so the values
        // forced below cannot be overridden. No result limit is sent for this query.
        HashMap<String, String> params = departureRequest.getAdditionalParameters();
        HashMap<String, String> newParams = new HashMap<String, String>();

        Iterator<String> it = params.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (!key.equals("useProxFootSearch") && !key.equals("limit"))
                newParams.put(key, params.get(key));
        }

        // Proximity foot search is switched off and plSpec_dm is set to 1 for this query.
        newParams.put("useProxFootSearch", "0");
        newParams.put("plSpec_dm", "1");

        // The platform-specific name parameters are added only when area and platform are not
        // empty strings and the stop point has a global ID. Otherwise the query relies on the
        // origin alone.
        if (!"".equals(origin.getAdditionalStopInformation().area)
                && !"".equals(origin.getAdditionalStopInformation().divaPlatform)
                && origin.getAttributes().containsKey("STOPPOINT_GLOBAL_ID")) {
            newParams.put("nameArea_dm", origin.getAdditionalStopInformation().area);
            newParams.put("nameKey_dm", origin.getAdditionalStopInformation().divaPlatform);
            newParams.put("nameEx_dm", origin.getAttributes().get("STOPPOINT_GLOBAL_ID"));
        }

        departureRequest.setAdditionalParameters(newParams);

        // start the request
        isRequestRunning = true;
        departureRequest.start();

        // the timeout timer
        startTimeoutTimer();
    }

    /**
     * Query used for multi-departure origins. It strips routing-oriented profile parameters, turns
     * on macroMultiDep and can exclude the lines the user has deselected. The origin is stored
     * without the -1 time conversion the other normal queries apply.
     */
    public void requestDeparturesForMultiDepartureOdv(Odv origin, long timestamp, boolean isArrival) {
        if (departureRequest != null)
            departureRequest.abort();
        settingsAlternativesMode = null;

        setLastServerContact(System.currentTimeMillis());

        // save all data
        lastOrigin = origin;
        lastTimestamp = timestamp;
        lastIsArrival = isArrival;

        departures.clear();

        // get the efa configuration
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);

        // create the departureRequest
        departureRequest = new DepartureRequest(origin, this);
        departureRequest.setLiveListener(this);
        departureRequest.setBaseUrl(getCurrentBaseUrl());

        if (ProfileManager.getInstance().getEfaPreferences().contains("useRealtime")) {
            if (ProfileManager.getInstance().getEfaPreferences().getInt("useRealtime", 1) == 1)
                departureRequest.setUseRealtime(true);
            else
                departureRequest.setUseRealtime(false);
        } else
            departureRequest.setUseRealtime(efa.UseRealtime);

        departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
        departureRequest.setDepartureTime(timestamp, isArrival);
        ProfileManager.getInstance().addDepartureParameter(departureRequest.getAdditionalParameters());

        // Keys dropped here are the routing options that the profile adds. Any key containing
        // "inclMOT_" goes too, so include-MOT flags never reach this query.
        HashMap<String, String> params = departureRequest.getAdditionalParameters();
        HashMap<String, String> newParams = new HashMap<String, String>();

        Iterator<String> it = params.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (!key.equals("deleteAssignedStops") && !key.equals("useProxFootSearch")
                    && !key.equals("trITMOTvalue100") && !key.contains("inclMOT_")
                    && !key.equals("excludedMeans") && !key.equals("changeSpeed")
                    && !key.equals("lineRestriction") && !key.equals("useElevationData")
                    && !key.equals("routeType")) {
                newParams.put(key, params.get(key));
            }
        }

        // Merged departures are turned off for this query.
        newParams.put("macroMultiDep", "true");
        departureRequest.setUseMergeDep(false);

        // The global "Filters" map assigns each line a flag, and false marks a deselected line.
        // Without the map, or without any false entry, no line filter is sent.
        HashMap<Line, Boolean> selectedLines = (HashMap<Line, Boolean>) GlobalDataManager
                .getInstance().getGlobalValue("Filters");
        if (selectedLines != null && selectedLines.containsValue(false)) {
            newParams.put("selLine", "1");
            newParams.put("mustExcl", "1");
            departureRequest.setUsePermanentAdditionalParameterString(true);
            String string = "";
            // Example: lines with IDs B and C set to false give "mustExclLine=B&mustExclLine=C&".
            // The order follows HashMap iteration.
            for (Map.Entry<Line, Boolean> entry : selectedLines.entrySet()) {
                if (!entry.getValue())
                    string += "mustExclLine=" + entry.getKey().getEfaLineID() + "&";
            }
            departureRequest.setPermanentAdditionalParameterString(string);
        }

        // Set unconditionally, after the optional line filter.
        newParams.put("ptOptionsActive", "1");

        departureRequest.setAdditionalParameters(newParams);

        // start the request
        isRequestRunning = true;
        departureRequest.start();

        // the timeout timer
        startTimeoutTimer();
    }

    /**
     * First step of the fallback chain for excluded transport modes. It repeats the last query
     * with every exclMOT_ key removed.
     */
    public void requestDeparturesWithAllMOTs() {
        if (departureRequest == null || lastOrigin == null)
            throw new IllegalStateException("No normal departure request was calculated previously!");

        if (departureRequest != null)
            departureRequest.abort();

        setLastServerContact(System.currentTimeMillis());
        departures.clear();

        // get the efa configuration
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);

        // keep the parameters of the previous request
        HashMap<String, String> params = departureRequest.getAdditionalParameters();

        // create the new departureRequest
        departureRequest = new DepartureRequest(lastOrigin, this);
        // The old request's parameters are read above, before it is replaced. This means changes
        // made by earlier re-queries, such as the walk duration set to 60, carry over.
        departureRequest.setLiveListener(this);
        departureRequest.setBaseUrl(getCurrentBaseUrl());

        if (ProfileManager.getInstance().getEfaPreferences().contains("useRealtime")) {
            if (ProfileManager.getInstance().getEfaPreferences().getInt("useRealtime", 1) == 1)
                departureRequest.setUseRealtime(true);
            else
                departureRequest.setUseRealtime(false);
        } else
            departureRequest.setUseRealtime(efa.UseRealtime);

        departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
        // Uses the stored time and direction of the last normal query, not the time of the
        // re-query.
        departureRequest.setDepartureTime(lastTimestamp, lastIsArrival);

        // remove the MOT-exclusion parameters from the request
        HashMap<String, String> newParams = new HashMap<String, String>();

        // Only the exclusion keys are dropped. ProfileManager is not asked again, so the previous
        // request's parameters are the only source.
        Iterator<String> it = params.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (!key.startsWith("exclMOT_"))
                newParams.put(key, params.get(key));
        }

        departureRequest.setAdditionalParameters(newParams);

        // start the request
        isRequestRunning = true;
        departureRequest.start();

        // the timeout timer
        startTimeoutTimer();
    }

    /**
     * Entry point of the fallback chain. The mode has to be set before the call, because the
     * response handler reads it when no departures come back.
     */
    public void requestDeparturesWithDifferentSettings() {
        settingsAlternativesMode = "WalkDuration";
        requestDeparturesWithLongerWalks();
    }

    /**
     * Repeats the last query with walk duration 60. settingsAlternativesMode is left unchanged, so
     * a running fallback chain continues.
     */
    public void requestDeparturesWithLongerWalks() {
        if (departureRequest == null || lastOrigin == null)
            throw new IllegalStateException(
                    "No normal trip request was calculated previously!");

        if (departureRequest != null)
            departureRequest.abort();

        setLastServerContact(System.currentTimeMillis());
        departures.clear();

        // get the efa configuration
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);

        // keep the parameters of the previous request
        HashMap<String, String> params = departureRequest.getAdditionalParameters();

        // create the new departureRequest
        departureRequest = new DepartureRequest(lastOrigin, this);
        departureRequest.setLiveListener(this);
        departureRequest.setBaseUrl(getCurrentBaseUrl());

        if (ProfileManager.getInstance().getEfaPreferences().contains("useRealtime")) {
            if (ProfileManager.getInstance().getEfaPreferences().getInt("useRealtime", 1) == 1)
                departureRequest.setUseRealtime(true);
            else
                departureRequest.setUseRealtime(false);
        } else
            departureRequest.setUseRealtime(efa.UseRealtime);

        departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
        departureRequest.setDepartureTime(lastTimestamp, lastIsArrival);

        // adjust the walk duration parameter for the new request
        HashMap<String, String> newParams = new HashMap<String, String>();

        // The old walk duration value is dropped, and every other previous parameter is kept as it
        // is.
        Iterator<String> it = params.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (!key.equals("trITMOTvalue100"))
                newParams.put(key, params.get(key));
        }

        // At 60, isShortWalkDurationSet returns false for the new request.
        newParams.put("trITMOTvalue100", "60");

        departureRequest.setAdditionalParameters(newParams);

        // start the request
        isRequestRunning = true;
        departureRequest.start();

        // the timeout timer
        startTimeoutTimer();
    }

    /**
     * Last step of the fallback chain. It repeats the query with the four mobility restriction
     * keys removed.
     */
    public void requestDeparturesWithoutMobilityOptions() {
        if (departureRequest == null || lastOrigin == null)
            throw new IllegalStateException("No normal trip request was calculated previously!");

        if (departureRequest != null)
            departureRequest.abort();

        setLastServerContact(System.currentTimeMillis());
        departures.clear();

        // get the efa configuration
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);

        // keep the parameters of the previous request
        HashMap<String, String> params = departureRequest.getAdditionalParameters();

        // create the new departureRequest
        departureRequest = new DepartureRequest(lastOrigin, this);
        departureRequest.setLiveListener(this);
        departureRequest.setBaseUrl(getCurrentBaseUrl());

        if (ProfileManager.getInstance().getEfaPreferences().contains("useRealtime")) {
            if (ProfileManager.getInstance().getEfaPreferences().getInt("useRealtime", 1) == 1)
                departureRequest.setUseRealtime(true);
            else
                departureRequest.setUseRealtime(false);
        } else
            departureRequest.setUseRealtime(efa.UseRealtime);

        departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
        departureRequest.setDepartureTime(lastTimestamp, lastIsArrival);

        // remove the mobility restriction parameters from the request
        HashMap<String, String> newParams = new HashMap<String, String>();

        // These are the same keys areMobilityOptionsEnabled checks, so that method returns false
        // for the new request.
        Iterator<String> it = params.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (!key.equals("noSolidStairs") && !key.equals("noEscalators")
                    && !key.equals("noElevators") && !key.equals("wheelchair"))
                newParams.put(key, params.get(key));
        }

        departureRequest.setAdditionalParameters(newParams);

        // start the request
        isRequestRunning = true;
        departureRequest.start();

        // the timeout timer
        startTimeoutTimer();
    }

    /**
     * Normal query with proximity foot search off and an explicit limit.
     */
    public void requestDeparturesWithoutProxFootwalk(Odv origin, long timestamp,
            boolean isArrival, int numberOfDepartures) {
        if (departureRequest != null)
            departureRequest.abort();
        settingsAlternativesMode = null;

        setLastServerContact(System.currentTimeMillis());

        // save all data
        lastOrigin = origin;
        lastTimestamp = timestamp;
        lastIsArrival = isArrival;
        departures.clear();

        // get the efa configuration
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);

        // create the departureRequest
        departureRequest = new DepartureRequest(origin, this);
        departureRequest.setLiveListener(this);
        departureRequest.setBaseUrl(getCurrentBaseUrl());

        if (ProfileManager.getInstance().getEfaPreferences().contains("useRealtime")) {
            if (ProfileManager.getInstance().getEfaPreferences().getInt("useRealtime", 1) == 1)
                departureRequest.setUseRealtime(true);
            else
                departureRequest.setUseRealtime(false);
        } else
            departureRequest.setUseRealtime(efa.UseRealtime);

        departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
        departureRequest.setDepartureTime(timestamp, isArrival);
        ProfileManager.getInstance().addDepartureParameter(departureRequest.getAdditionalParameters());

        // adjust the proximity search parameter for the new request
        HashMap<String, String> params = departureRequest.getAdditionalParameters();
        HashMap<String, String> newParams = new HashMap<String, String>();

        Iterator<String> it = params.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            // Profile values for these two keys are dropped, so the values forced below always
            // win.
            if (!key.equals("useProxFootSearch") && !key.equals("limit"))
                newParams.put(key, params.get(key));
        }

        // The limit is put unconditionally. A count of -1 is therefore sent as limit=-1.
        newParams.put("limit", numberOfDepartures + "");
        newParams.put("useProxFootSearch", "0");
        departureRequest.setAdditionalParameters(newParams);

        // start the request
        isRequestRunning = true;
        departureRequest.start();

        // the timeout timer
        startTimeoutTimer();

    }

    /**
     * Normal query that, besides turning off proximity search, asks the server not to search for
     * stops and to delete assigned stops.
     */
    public void requestDeparturesWithoutAssignedStops(Odv origin, long timestamp,
            boolean isArrival, int numberOfDepartures) {
        if (departureRequest != null)
            departureRequest.abort();
        settingsAlternativesMode = null;

        setLastServerContact(System.currentTimeMillis());

        // save all data
        lastOrigin = origin;
        lastTimestamp = timestamp;
        lastIsArrival = isArrival;
        departures.clear();

        // get the efa configuration
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);

        // create the departureRequest
        departureRequest = new DepartureRequest(origin, this);
        departureRequest.setLiveListener(this);
        departureRequest.setBaseUrl(getCurrentBaseUrl());

        if (ProfileManager.getInstance().getEfaPreferences().contains("useRealtime")) {
            if (ProfileManager.getInstance().getEfaPreferences().getInt("useRealtime", 1) == 1)
                departureRequest.setUseRealtime(true);
            else
                departureRequest.setUseRealtime(false);
        } else
            departureRequest.setUseRealtime(efa.UseRealtime);

        departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
        departureRequest.setDepartureTime(timestamp, isArrival);
        ProfileManager.getInstance().addDepartureParameter(departureRequest.getAdditionalParameters());

        // adjust the parameters for the new request
        HashMap<String, String> params = departureRequest.getAdditionalParameters();
        HashMap<String, String> newParams = new HashMap<String, String>();

        Iterator<String> it = params.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (!key.equals("useProxFootSearch") && !key.equals("limit"))
                newParams.put(key, params.get(key));
        }

        // Here only -1 suppresses the limit, so 0 is sent as limit=0.
        if (numberOfDepartures != -1)
            newParams.put("limit", numberOfDepartures + "");

        newParams.put("useProxFootSearch", "0");
        // doNotSearchForStops and deleteAssignedStops_dm are set to 1 after the copy, so profile
        // values cannot override them.
        newParams.put("doNotSearchForStops", "1");
        newParams.put("deleteAssignedStops_dm", "1");
        departureRequest.setAdditionalParameters(newParams);

        // start the request
        isRequestRunning = true;
        departureRequest.start();

        // the timeout timer
        startTimeoutTimer();
    }

    /**
     * Synchronized so the timer and HTTP callback threads and the UI thread see a consistent
     * value.
     */
    public synchronized void setLastServerContact(long lastServerContact) {
        this.lastServerContact = lastServerContact;
    }

    /**
     * Null unless setEfaConfig was called. In that case getCurrentBaseUrl falls back to the active
     * profile's config.
     */
    public AppConfig.EfaConfig getEfaConfig() {
        return efaConfig;
    }

    /**
     * Affects only the base URL lookup in getCurrentBaseUrl. The realtime defaults still come from
     * the active profile's config.
     */
    public void setEfaConfig(AppConfig.EfaConfig efaConfig) {
        this.efaConfig = efaConfig;
    }

    /**
     * A new timer is started on every request after cancelling the previous one. When it fires,
     * the current request is aborted and -3 is
     * reported. The abort may trigger onAborted as well, so the listener can get two errors.
     */
    protected void startTimeoutTimer() {
        if (timeoutTimer != null)
            timeoutTimer.cancel();
        timeoutTimer = new Timer();
        // The task runs on the Timer's own background thread after HttpRequest.CONNECTION_TIMEOUT
        // milliseconds, unless a response, an abort of the current request or a live departure
        // cancels it first.
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Reads the field when the timer fires, so it aborts whichever request is current
                // at that moment.
                departureRequest.abort();
                if (listener != null)
                    listener.onDepartureError(-3);
            }
        }, HttpRequest.CONNECTION_TIMEOUT);
    }

    /**
     * Callbacks that report the outcome of a query. They can arrive on the timer's thread as well
     * as on the thread of the HTTP callbacks.
     */
    public interface DepartureListener {
        /**
         * Receives the request's return code after an abort of the current request, or -3 when the
         * timeout fires.
         */
        public void onDepartureError(int returnCode);

        /**
         * Called once the current request has answered and no fallback query was started. The
         * departures list is already sorted at that point.
         */
        public void onDepartureRequestFinished(int matchStatus);

        /**
         * Called for each streamed departure, right after it is added to the departures list.
         */
        public void onNewDeparture(Departure departure);
    }
}
