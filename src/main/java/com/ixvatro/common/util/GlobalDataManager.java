/*
 * Keeps app-wide shared state in one lazily created singleton: a key-value store, the current
 * position, orientation sensor values, the list of lines, and disruption notes and reports.
 * Callers register position listeners with a deadline. The first registration starts the network
 * and GPS providers and beacon scanning, and a Handler reruns a check every 5 s that drops expired
 * listeners and stops the providers once none remain. Each provider fix goes through
 * setCurrentLocation, which converts it to map coordinates and then pushes getCurrentOdv's pick
 * (fresh beacon, then fresh GPS, then fresh network, then a dummy) to every listener. Responses to
 * add-info, line-finder and report requests arrive in onResponseReceived, which replaces the
 * stored data, announces entries not seen before, and rebuilds lookup maps keyed by stop, line ID
 * and line-plus-trip code. setContext must be called before any method that reaches a system
 * service.
 */
package com.ixvatro.common.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixvatro.common.beacons.BeaconManager;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.addInfo.AddInfoRequest;
import com.ixvatro.efa.http.linefinder.LineFinderRequest;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.GetReportsResponse;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.social.disruptions.messages.GetReportsMessage;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single instance is the orientation sensor listener and the HTTP listener for its own
 * requests, so all those callbacks land here.
 */
public class GlobalDataManager implements IGlobalDataManager, SensorEventListener, IHttpListener {
    /**
     * Called once for each note or report that was not in the previous response's set.
     */
    public interface DisruptionUpdateListener {
        void onNewNote(Note n);

        void onNewReport(Report r);
    }

    public interface CurrentOrientationListener {
    }

    /**
     * onNewCurrentOdv receives each chosen position. onUpdatesStopped gets TIMEOUT when the
     * periodic check finds the deadline passed. It gets NONE when the listener is removed
     * explicitly, or, for the passive listener, when the last registered listener expires.
     */
    public interface CurrentOdvListener {
        enum LocationErrors {NONE, TIMEOUT}


        void onNewCurrentOdv(Odv odv);

        void onUpdatesStopped(LocationErrors error);

    }

    /**
     * Milliseconds between expiry checks; also the delay before the first check after tracking
     * starts.
     */
    private static final int CURRENT_POSITION_LISTENER_CHECK_INTERVAL = 5000;
    public static final String INTERACTIVE_NETPLAN_POINTS = "INTERACTIVE_NETPLAN_POINTS";
    /**
     * Also the freshness limit for beacon positions in getCurrentOdv and getCurrentOdvDebugString.
     */
    private static final long LOCATION_PROVIDER_LIFETIME_DURATION = 60000; // after 1 minute, a position is considered outdated
    private static final String LOG_TAG = "GlobalDataManager";
    /**
     * Created on the first getInstance call; the constructor reads AppConfig, so that must be
     * ready by then.
     */
    private static GlobalDataManager instance = null;
    /**
     * Replaced by each refreshNotes or refreshAddInfoNotes call.
     */
    private AddInfoRequest currentAddInfoRequest;
    /**
     * Created by the first startLocationListeners call that finds no listeners. new Handler()
     * binds it to that thread's looper, so the periodic check runs on that thread.
     */
    private Handler currentOdvHandler;
    /**
     * Built in initLocationListeners; posted by startLocationListeners and resumeLocationListeners
     * and removed by pauseLocationListeners.
     */
    private Runnable refreshCurrentOdvListeners;
    /**
     * Passed to getEfaLineID and getLineID to build lineReportsMap keys; building and lookup must
     * use the same template or the keys won't match.
     */
    private final String lineIdTemplate = "<net>:<branch><line>:<dir>";
    /**
     * Set only after a successful local transformation. It refers to the listener's own Odv, so
     * later fixes change it in place.
     */
    private Odv lastKnownPosition = null;
    private BeaconManager beaconManager = null;
    /**
     * bearing, pitch and roll hold the last orientation sensor values.
     */
    private float bearing = 0;
    private ExtendedLocationListener coarseListener = null;
    private Context context = null;
    private CoordinateTransformer coordTransformer = null;
    /**
     * Gets every position push like the registered listeners but is not in the map. It therefore
     * never expires, and it does not by itself keep tracking running.
     */
    private CurrentOdvListener passiveCurrentOdvListener = null;
    /**
     * Maps each listener to the epoch millisecond until which it listens, or to Long.MAX_VALUE for
     * no limit. Listener changes and the expiry check synchronize on this map.
     */
    private final HashMap<CurrentOdvListener, Long> currentOdvListeners = new HashMap<CurrentOdvListener, Long>();
    private final ArrayList<DisruptionUpdateListener> disruptionListeners = new ArrayList<DisruptionUpdateListener>();
    private IHttpListener fragmentHttpListener;
    /**
     * Returned by getCurrentOdv when no source has valid coordinates; the DUMMY tag makes the
     * debug string report no position.
     */
    private Odv dummyOdv = new Odv();
    /**
     * Shared key-value store behind the synchronized get/save methods; the report branch of
     * onResponseReceived keeps the latest report list under "Reports".
     */
    private final HashMap<String, Object> exchangeData = new HashMap<String, Object>();
    private Location fakeLocation = null; // is used for development only
    private ExtendedLocationListener fineListener = null;
    /**
     * Cleared and refilled in place on each line-finder response, so callers holding this
     * reference see the new lines.
     */
    private final ArrayList<Line> lines = new ArrayList<Line>();
    /**
     * Replaced wholesale on each add-info response; a caller holding the previous list keeps the
     * old contents.
     */
    private ArrayList<Note> notes = new ArrayList<Note>();


    /**
     * Stays -1 until the first add-info response is handled.
     */
    private long noteUpdateTimestamp = -1;

    /**
     * One-shot: receives the next response handled in onResponseReceived, or an abort from the
     * stop-finder fallback, and is then set to null.
     */
    private IHttpListener additionalHttpListener;

    private float pitch = 0;
    private float roll = 0;
    protected Coordinate transformCoord = new Coordinate();
    /**
     * Only stopDisruptionUpdates writes this, setting it to Long.MAX_VALUE.
     */
    private long disruptionUpdateInterval;
    private long lastDisruptionUpdate;
    /**
     * Reset by each refresh and set to true when a response brings a note or report not seen
     * before.
     */
    private boolean lastNotesUpdateContainedNewEntries;
    // used for checking loading progress
    public boolean isRefreshingLines = false;

    // used to distinguish between abort cause: simply server not available or actual application error
    private boolean addInfoRequestFailed = false;


    /**
     * Stop ID to the reports whose first referenced stop has that ID; rebuilt by each report
     * response.
     */
    private HashMap<String, ArrayList<Report>> stopReportsMap = new HashMap<String, ArrayList<Report>>();
    /**
     * Keyed by the first referenced line's ID built with lineIdTemplate.
     */
    private HashMap<String, ArrayList<Report>> lineReportsMap = new HashMap<String, ArrayList<Report>>();
    /**
     * Keyed by "lineID:tripCode" with blanks removed from the line ID.
     */
    private HashMap<String, ArrayList<Report>> tripCodeReportsMap = new HashMap<String, ArrayList<Report>>();


    /**
     * If the transformer cannot be built, the error is only logged and coordTransformer stays
     * null. setCurrentLocation then throws inside its try and always takes the server-side
     * fallback.
     */
    private GlobalDataManager() {
        super();

        initLocationListeners();

        dummyOdv = new Odv();
        dummyOdv.setType(Odv.TYPE_ODV_CURRENT_POSITION);
        dummyOdv.setCoords(-1, -1);
        dummyOdv.getTags().add("DUMMY");

        try {
            coordTransformer = new CoordinateTransformer("WGS84[DD.ddddd]",
                    AppConfig.getInstance().Map_Name);
        } catch (Exception ex) {
            Log.e("Coordinate Transformation", ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * The instance is created on first use and never replaced.
     */
    public static GlobalDataManager getInstance() {
        if (instance == null) {
            instance = new GlobalDataManager();
        }
        return instance;
    }

    /**
     * The contains check stops a listener from being added twice, so it gets each event once.
     */
    public void addDisruptionListener(DisruptionUpdateListener l) {
        if (disruptionListeners.contains(l)) {
            return;
        }
        disruptionListeners.add(l);
    }


    /**
     * Removes the fine listener first so it isn't registered twice, then requests GPS updates with
     * the given minimum interval in ms and a zero minimum distance. Any failure, including a null
     * context, is logged rather than thrown.
     */
    @Override
    public void adjustFineListenerLocationUpdatesParameters(long milliseconds) {
        try {
            // On a thread without a looper, updates are delivered on the main looper instead.
            Looper looper = Looper.myLooper();
            if (looper == null) {
                looper = Looper.getMainLooper();
            }

            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            lm.removeUpdates(getFineListener());
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, milliseconds, 0, getFineListener(), looper);
        } catch (Exception e) {
            com.ixvatro.common.hermes.Log.e(LOG_TAG, e.getLocalizedMessage());

        }
    }


    /**
     * Reports only the GPS provider's enabled setting, not whether a fix has arrived.
     */
    @Override
    public boolean checkGPSAvailable() {
        LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean enabledGPS = service
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        return enabledGPS;
    }


    public AddInfoRequest getCurrentAddInfoRequest() {
        return currentAddInfoRequest;
    }

    public BeaconManager getBeaconManager() {
        return beaconManager;
    }

    public float getBearing() {
        return bearing;
    }

    public LocationListener getCoarseListener() {
        return coarseListener;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the raw WGS Location of the chosen provider, or null when neither provider is both
     * available and fresh.
     */
    @Override
    public android.location.Location getCurrentLocation() {
        ExtendedLocationListener l = getBestAvailableListener();
        Location loc = null;
        if (l != null) {
            loc = l.currentLocation;
        }
        return loc;
    }

    /**
     * Availability comes from the provider callbacks; freshness compares the Odv's real time with
     * the 60 s lifetime. Example: both available, GPS last stamped 70 s ago and network 10 s ago
     * gives 70000 > 60000, so GPS is outdated and the network listener is returned.
     */
    private ExtendedLocationListener getBestAvailableListener() {
        // if FINE available and NOT outdated -> use FINE
        // else if COARSE available and NOT outdated -> use COARSE
        // else return NULL
        if (fineListener.isAvailable() && !fineListener.isPositionOutdated()) {
            return fineListener;
        } else if (coarseListener.isAvailable() && !coarseListener.isPositionOutdated()) {
            return coarseListener;
        } else {
            return null;
        }
    }

    /**
     * Returns the beacon position while it has valid coordinates and is at most 60 s old, else the
     * best fresh provider's Odv, else dummyOdv.
     */
    @Override
    public Odv getCurrentOdv() {
        Odv result = null;
        if (beaconManager != null) {
            result = beaconManager.getCurrentOdv();
        }

        // Example: a beacon Odv stamped 90 s ago gives 90000 > 60000, so the providers are
        // consulted instead.
        if (result == null || !result.hasValidCoordinates() || DateTimeHelper.now() - result.getRealTime() > LOCATION_PROVIDER_LIFETIME_DURATION) {
            final ExtendedLocationListener l = getBestAvailableListener();
            if (l != null) {
                result = l.currentOdv;
            }

            // no valid position available -> fall back to the dummy position
            if (result == null || !result.hasValidCoordinates()) {
                result = dummyOdv;
            }
        }
        if (result != null) {
            // Renames whichever shared object is returned, so the beacon, provider or dummy Odv
            // carries the localized name afterwards.
            result.setName(I18n.get("CurrentLocation"));
        }
        return result;
    }

    public float getCurrentOdvAccuracy() {
        Odv o = getCurrentOdv();

        // 0 if no Odv is returned.
        return o == null ? 0 : o.getAccuracy();
    }

    /**
     * Combines the beacon manager's debug text with a label for the source. It uses the same 60 s
     * beacon test as getCurrentOdv. Otherwise the tags set in initLocationListeners pick the
     * label, and dummyOdv has neither tag.
     */
    public String getCurrentOdvDebugString() {
        Odv odv = null;
        String res = "";
        if (beaconManager != null) {
            odv = beaconManager.getCurrentOdv();
            res += beaconManager.getDebugString();
        }

        if (odv != null && odv.hasValidCoordinates() && DateTimeHelper.now() - odv.getRealTime() <= LOCATION_PROVIDER_LIFETIME_DURATION) {
            res += " (using beacons)";
        } else {
            odv = getCurrentOdv();
            if (odv.getTags().contains("FINE")) {
                res += " (using GPS)";
            } else if (odv.getTags().contains("COARSE")) {
                res += " (using WIFI/CELL)";
            } else {
                res += " (using NO POSITION)";
            }
        }

        return res;
    }

    public Location getFakeLocation() {
        return fakeLocation;
    }

    public LocationListener getFineListener() {
        return fineListener;
    }

    @Override
    public synchronized Object getGlobalValue(String key) {
        return exchangeData.get(key);
    }

    /**
     * The default is returned only for an absent key; a key stored with null yields null.
     */
    public synchronized Object getGlobalValue(String key, Object defaultValue) {
        if (hasGlobalValue(key)) {
            return exchangeData.get(key);
        } else {
            return defaultValue;
        }
    }

    public Odv getLastKnownPosition() {
        return lastKnownPosition;
    }

    public long getLastNoteUpdateTimestamp() {
        return noteUpdateTimestamp;
    }

    public ArrayList<Line> getLines() {
        // The live list, refilled in place by line-finder responses.
        return lines;
    }

    @Override
    public LocationManager getLocationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public boolean isCoarseAvailable() {
        return coarseListener.isAvailable();
    }

    @Override
    public boolean isFineAvailable() {
        return fineListener.isAvailable();
    }

    /**
     * True while the active network is connected or connecting; requires a set context.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        return isConnected;
    }

    public boolean isAddInfoRequestFailed() {
        return addInfoRequestFailed;
    }

    public ArrayList<Note> getNotes() {
        return notes;
    }

    public ArrayList<Note> getNotesForLine(Line line) {
        // A null list makes the overload search the current notes field.
        return getNotesForLine(line, null);
    }

    /**
     * Collects, in source order and each at most once, the notes that have a concerned line whose
     * DisruptionUtil identifier equals the given line's identifier.
     */
    public ArrayList<Note> getNotesForLine(Line line, List<Note> notesList) {

        List<Note> notesToUse;
        if (null == notesList) {
            notesToUse = notes;
        } else {
            notesToUse = notesList;

        }

        // This local shadows the notes field, which is why notesToUse is chosen above.
        ArrayList<Note> notes = new ArrayList<Note>();

        if (notesToUse.size() > 0) {

            for (Note curNote : notesToUse) {
                for (Line curLine : curNote.getConcernedLines()) {
                    String curIdentifier = DisruptionUtil.createIdentifierForLine(curLine);
                    String lineIdentifier = DisruptionUtil.createIdentifierForLine(line);
                    if (curIdentifier.equals(lineIdentifier) && !notes.contains(curNote)) {
                        notes.add(curNote);
                    }
                }
            }
        }

        return notes;
    }

    /**
     * Same matching as getNotesForLine, limited to notes whose provider equals the given one;
     * notes with a null provider are skipped.
     */
    public ArrayList<Note> getNotesForLineWithProvider(Line line, String provider) {

        // Captured before the shadowing local below hides the field.
        List<Note> notesToUse = notes;
        ArrayList<Note> notes = new ArrayList<Note>();

        if (notesToUse.size() > 0) {

            for (Note curNote : notesToUse) {
                if (null != curNote.getProvider() &&
                        curNote.getProvider().equals(provider)) {
                    for (Line curLine : curNote.getConcernedLines()) {
                        String curIdentifier = DisruptionUtil.createIdentifierForLine(curLine);
                        String lineIdentifier = DisruptionUtil.createIdentifierForLine(line);
                        if (curIdentifier.equals(lineIdentifier) && !notes.contains(curNote)) {
                            notes.add(curNote);
                        }
                    }
                }
            }
        }

        return notes;
    }

    /**
     * Filters the current notes by exact provider match; notes with a null provider never match.
     */
    public ArrayList<Note> getNotes(String provider) {

        ArrayList<Note> notesForProvider = new ArrayList<Note>();

        for (Note curNote : notes) {
            if (null != curNote.getProvider() && curNote.getProvider().equals(provider)) {
                notesForProvider.add(curNote);
            }
        }

        return notesForProvider;
    }

    public CurrentOdvListener getPassiveCurrentOdvListener() {
        return passiveCurrentOdvListener;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }

    public boolean hasGlobalValue(String key) {
        // True even when the stored value is null.
        return exchangeData.containsKey(key);
    }

    /**
     * Creates the coarse and fine listeners, with tags the debug string reads, and builds the
     * expiry check. The check notifies and removes each listener whose deadline has passed. If
     * none remain it stops tracking and tells the passive listener NONE; otherwise it reposts
     * itself. Example: registered at t=0 for 12000 ms, kept at the 5 s and 10 s checks, removed at
     * 15 s since 12000 < 15000.
     */
    protected void initLocationListeners() {
        coarseListener = new ExtendedLocationListener();
        coarseListener.currentOdv.getTags().add("COARSE");
        coarseListener.positionLifetime = LOCATION_PROVIDER_LIFETIME_DURATION;

        fineListener = new ExtendedLocationListener();
        fineListener.currentOdv.getTags().add("FINE");
        fineListener.positionLifetime = LOCATION_PROVIDER_LIFETIME_DURATION;

        refreshCurrentOdvListeners = new Runnable() {
            @Override
            public void run() {

                synchronized (currentOdvListeners) {
                    // remove all listeners whose listening time has expired
                    long now = System.currentTimeMillis();
                    // Iterates a copied key array because removing from the map while iterating
                    // its key set would throw ConcurrentModificationException.
                    Object[] keys = currentOdvListeners.keySet().toArray();

                    for (int i = keys.length - 1; i >= 0; --i) {
                        CurrentOdvListener l = (CurrentOdvListener) keys[i];
                        long listensUntil = currentOdvListeners.get(l);
                        if (listensUntil < now) {
                            l.onUpdatesStopped(CurrentOdvListener.LocationErrors.TIMEOUT);
                            currentOdvListeners.remove(l);
                        }
                    }

                    if (currentOdvListeners.size() == 0) {
                        // stopLocationListeners locks the same map again, which the reentrant
                        // monitor allows on this thread.
                        stopLocationListeners();
                        // no more listeners -> stop passive listener as well
                        if (passiveCurrentOdvListener != null) {
                            passiveCurrentOdvListener.onUpdatesStopped(CurrentOdvListener.LocationErrors.NONE);
                        }
                    } else { // currentOdvListeners.size()>0
                        // Not reposted once the map is empty, so only a later
                        // startLocationListeners call on an empty map restarts the cycle.
                        currentOdvHandler.postDelayed(GlobalDataManager.this.refreshCurrentOdvListeners, CURRENT_POSITION_LISTENER_CHECK_INTERVAL);
                    }
                }
            }
            ;
        };
    }

    public boolean isLocationServiceActive() {
        // True while at least one listener is registered, whether or not its deadline has passed.
        return currentOdvListeners.size() > 0;
    }

    public boolean isLocationServiceEnabled() {
        // True if either the network or the GPS provider is enabled in the system settings.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Linear equals scan; a null list counts as not containing the note.
     */
    protected boolean isNoteContained(ArrayList<Note> notes, Note note) {
        boolean result = false;

        // TODO: This test provides a low query performance for a big source
        if (notes != null) {
            for (Note n : notes) {
                if (n.equals(note)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Linear equals scan; a null list, as on the first report response, counts as not containing
     * the report.
     */
    protected boolean isReportContained(ArrayList<Report> reports, Report report) {
        boolean result = false;

        // TODO: This test provides a low query performance for a big source
        if (reports != null) {
            for (Report r : reports) {
                if (r.equals(report)) {
                    result = true;
                    break;
                }
            }

        }
        return result;
    }

    public boolean locationServicesEnabled() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean network_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (gps_enabled || network_enabled) {
            return true;
        }
        return false;
    }

    protected void notifyListeners(Note note) {
        // Notified in registration order, on whatever thread delivers the response.
        for (DisruptionUpdateListener l : disruptionListeners) {
            l.onNewNote(note);
        }
    }

    protected void notifyListeners(Report r) {
        for (DisruptionUpdateListener l : disruptionListeners) {
            l.onNewReport(r);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * A line-finder abort clears the refresh flag so progress checks stop waiting. An add-info
     * abort sets the failure flag. Other aborts are ignored, and neither extra listener is called.
     */
    @Override
    public void onAborted(HttpRequest request) {
        if (request instanceof LineFinderRequest) {
            isRefreshingLines = false;
        } else if (request instanceof AddInfoRequest) {
            addInfoRequestFailed = true;
        }

    }

    @Override
    public void onContentUpdate(HttpRequest request) {
    }

    /**
     * Dispatches on the request type; any request that is neither add-info nor line-finder is
     * parsed as a report response. After the type-specific work the one-shot listener is called
     * and cleared, and the fragment listener is called on every response.
     */
    @Override
    public void onResponseReceived(HttpRequest request) {


        if (request instanceof AddInfoRequest) {
            AddInfoRequest ai = (AddInfoRequest) request;
            addInfoRequestFailed = false;

            for (Note n : ai.getNotes()) {

                // Compared against the list still held from the previous response, before it is
                // replaced below.
                if (!isNoteContained(notes, n)) {

                    lastNotesUpdateContainedNewEntries = true;
                    notifyListeners(n);
                }
            }

            // we always use a new list with all CURRENT notes
            notes = ai.getNotes(); // drop old notes, assign new notes instead!

            // Set only after a successful add-info response.
            noteUpdateTimestamp = System.currentTimeMillis();
        } else if (request instanceof LineFinderRequest) {
            LineFinderRequest lfr = (LineFinderRequest) request;
            // Cleared and refilled rather than reassigned, so references to the list stay current.
            lines.clear();

            for (Line l : lfr.getLines()) {
                lines.add(l);
            }

            // Prepare notification list
            HashMap<Line, Boolean> notificationLinesHashMap = new HashMap<Line, Boolean>();
            for (Line line : lines) {
                notificationLinesHashMap.put(line, false);
            }
            // Seeds the profile with every line switched off only when it has no notification
            // lines, so existing choices are not overwritten.
            if (ProfileManager.getInstance().getNotificationLines() == null ||
                    ProfileManager.getInstance().getNotificationLines().size() == 0) {
                ProfileManager.getInstance().updateNotificationLines(notificationLinesHashMap);
            }
            isRefreshingLines = false;
        } else {
            // Get reports response
            try {
                // A parse or processing exception is only printed; the listeners further down are
                // still called.
                GetReportsResponse resp = GetReportsMessage.parseResponse(request.getInputStream());

                int errorCode = resp.getErrorCode();
                // 14: the mobile community user id is no longer valid
                if (errorCode == 14) {
                    ProfileManager.getInstance().removeMobileCommunityID();
                } else {
                    // The old list is read before the new one is stored, so only reports absent
                    // from the previous response count as new; on the first run it is null and
                    // every report is new.
                    ArrayList<Report> oldReports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");
                    GlobalDataManager.getInstance().saveGlobalValue("Reports", resp.getReportList());
                    // Rebuilds the stop, line and trip-code maps from the new list.
                    this.createFastAccessToReports(resp.getReportList());

                    for (Report r : resp.getReportList()) {
                        if (!isReportContained(oldReports, r)) {
                            lastNotesUpdateContainedNewEntries = true;
                            notifyListeners(r);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (additionalHttpListener != null) {
            // Called once and then dropped, so a later response does not reach it.
            additionalHttpListener.onResponseReceived(request);
            additionalHttpListener = null;
        }

        // for GUI updates
        if (fragmentHttpListener != null) {
            fragmentHttpListener.onResponseReceived(request);
        }
    }


    /**
     * Builds the key as lineID ":" tripCode with every space removed; e.g. line "a 1" and trip "7"
     * give "a1:7". Returns the stored list itself when found, otherwise a new empty list.
     */
    public ArrayList<Report> getOccupancyReports(PartialTrip pt) {
        String lineIdWithTripCode = pt.getLineID() + ":" + pt.getTripCode();
        //remove blanks for current identifier as well.
        String lineUniqueIdentifier = lineIdWithTripCode.replaceAll(" ", "");

        ArrayList<Report> reports = new ArrayList<Report>();
        if (tripCodeReportsMap != null) {

            if (tripCodeReportsMap.containsKey(lineUniqueIdentifier)) {
                reports = tripCodeReportsMap.get(lineUniqueIdentifier);
            }

        }
        return reports;
    }

    /**
     * Same key and result as the PartialTrip overload, built from the departure's line ID and trip
     * code.
     */
    public ArrayList<Report> getOccupancyReports(Departure dep) {
        String lineIdWithTripCode = dep.getLineID() + ":" + dep.getTripCode();
        //remove blanks for current identifier as well.
        String lineUniqueIdentifier = lineIdWithTripCode.replaceAll(" ", "");

        ArrayList<Report> reports = new ArrayList<Report>();
        if (tripCodeReportsMap != null) {

            if (tripCodeReportsMap.containsKey(lineUniqueIdentifier)) {
                reports = tripCodeReportsMap.get(lineUniqueIdentifier);
            }

        }
        return reports;
    }

    /**
     * Concatenates the occupancy reports of all partial trips in their order.
     */
    public ArrayList<Report> getOccupancyReports(Trip trip) {
        ArrayList<Report> reports = new ArrayList<Report>();
        for (PartialTrip pt : trip.getPartialTrips()) {
            ArrayList<Report> rs = getOccupancyReports(pt);
            reports.addAll(rs);
        }
        return reports;
    }

    /**
     * Returns the first report stored under the departure's key, which is the earliest in the last
     * report list, or null if the key is absent.
     */
    public Report getLatestOccupancyReportForDeparture(Departure dep) {
        String lineIdWithTripCode = dep.getLineID() + ":" + dep.getTripCode();
        //remove blanks for current identifier as well.
        String lineUniqueIdentifier = lineIdWithTripCode.replaceAll(" ", "");

        Report res = null;
        if (tripCodeReportsMap.containsKey(lineUniqueIdentifier)) {
            res = tripCodeReportsMap.get(lineUniqueIdentifier).get(0);
        }
        return res;
    }

    /**
     * Expects an already built "lineID:tripCode" key; returns the first stored report or null.
     */
    public Report getOccupancyReportsForTripCodeIdentifier(String tripCodeIdentifier) {
        ArrayList<Report> reports = new ArrayList<Report>();
        if (tripCodeReportsMap != null) {
            if (tripCodeReportsMap.containsKey(tripCodeIdentifier)) {
                reports = tripCodeReportsMap.get(tripCodeIdentifier);
            }
        }
        return reports.size() > 0 ? reports.get(0) : null;
    }

    /**
     * Returns the reports of every line key that contains the line's net, branch plus ID, and ":"
     * plus direction, leaving out escalator, elevator and occupancy reports. The clone copies only
     * the map, so the report lists are shared. An exception for one key is printed and the loop
     * moves on.
     */
    public ArrayList<Report> getDisruptionReportsForLine(Line line) {
        ArrayList<Report> disruptionReports = new ArrayList<Report>();
        if (lineReportsMap != null) {
            if (line.getEfaLineID(lineIdTemplate) != null) {
                //Create clone, better performance on high load than synch
                HashMap<String, ArrayList<Report>> reportMapClone = (HashMap<String, ArrayList<Report>>) lineReportsMap.clone();

                for (String efaId : reportMapClone.keySet()) {
                    //ensure efaId is valid
                    if (efaId != null) {
                        try {
                            if ((efaId.contains(line.getNet())) &&
                                    (efaId.contains(line.getBranch() + line.getId())) &&
                                    (efaId.contains(":" + line.getDirection()))) {
                                ArrayList<Report> tempReports = reportMapClone.get(efaId);
                                for (int i = 0; i < tempReports.size(); i++) {
                                    Report rep = tempReports.get(i);
                                    //TODO: Move those categories into a constant class.
                                    if (!"ESCALATOR".equals(rep.getContent()) &&
                                            !"ELEVATOR".equals(rep.getContent()) &&
                                            !"OCCUPANCY".equals(rep.getType())) {
                                        disruptionReports.add(rep);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

        }

        return disruptionReports;
    }

    /**
     * Returns the disruption reports of every public-transport leg, excluding escalator, elevator
     * and occupancy reports, but only for trips whose planned start is not after today by month
     * and day.
     */
    public ArrayList<Report> getDisruptionReportsForTrip(Trip trip) {
        ArrayList<Report> reports = new ArrayList<Report>();
        SimpleDateFormat sdf = new SimpleDateFormat("MMdd");

        // "MMdd" yields month and day as a number, e.g. 5 March gives 305. A trip on 5 March
        // checked on 7 March compares 305 <= 307 and qualifies; one on 8 March gives 308 and does
        // not.
        int todayDayInt = Integer.parseInt(sdf.format(DateTimeHelper.now()));
        int startTimeOfTripDayInt = Integer.parseInt(sdf.format(trip.getPlannedDepartureStamp()));

        // only trips starting today or earlier (by month and day) get disruption reports
        if (startTimeOfTripDayInt <= todayDayInt) {
            if (lineReportsMap != null) {
                for (PartialTrip pt : trip.getPartialTrips()) {
                    // Individual-transport legs are skipped; for the others the key comes from
                    // getLineID with the same template used when the map was built.
                    if (!pt.isIndividualTransport()) {

                        if (lineReportsMap.containsKey(pt.getLineID(lineIdTemplate))) {
                            ArrayList<Report> tempReports = lineReportsMap.get(pt.getLineID(lineIdTemplate));
                            if (tempReports != null) {
                                for (int i = 0; i < tempReports.size(); i++) {
                                    Report rep = tempReports.get(i);
                                    if (!"ESCALATOR".equals(rep.getContent()) &&
                                            !"ELEVATOR".equals(rep.getContent()) &&
                                            !"OCCUPANCY".equals(rep.getType())) {
                                        reports.add(rep);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return reports;
    }

    /**
     * Returns the reports at the stop whose content is ESCALATOR or ELEVATOR, skipping null
     * entries.
     */
    public ArrayList<Report> getElevatorReportsForStop(Odv stop) {
        ArrayList<Report> elevatorReports = new ArrayList<Report>();

        if (stopReportsMap != null && stopReportsMap.containsKey(stop.getID())) {
            ArrayList<Report> tempReports = stopReportsMap.get(stop.getID());
            for (int i = 0; i < tempReports.size(); i++) {
                Report rep = tempReports.get(i);
                if (rep != null) {
                    //TODO: Move those categories into a constant class.
                    if ("ESCALATOR".equals(rep.getContent()) ||
                            "ELEVATOR".equals(rep.getContent())) {
                        elevatorReports.add(rep);
                    }
                }
            }
        }
        return elevatorReports;
    }

    /**
     * Returns the stored list itself or a new empty list.
     */
    public ArrayList<Report> getReportsForStop(Odv stop) {
        ArrayList<Report> reports = new ArrayList<Report>();
        if (stopReportsMap != null) {
            if (stopReportsMap.containsKey(stop.getID())) {
                reports = stopReportsMap.get(stop.getID());

            }
        }
        return reports;
    }

    /**
     * Indexes each report under its first referenced stop, its first referenced line, and, when it
     * has a trip code, its line plus trip code. The three maps are replaced by fresh ones first,
     * so reports from earlier responses do not remain.
     */
    private void createFastAccessToReports(ArrayList<Report> reportList) {
        stopReportsMap = new HashMap<String, ArrayList<Report>>();
        lineReportsMap = new HashMap<String, ArrayList<Report>>();
        tripCodeReportsMap = new HashMap<String, ArrayList<Report>>();
        for (Report rep : reportList) {
            if (rep.getReferencedStops() != null) {
                //Get affected stop of the report.
                Odv stop = rep.getReferencedStops().get(0);
                if (stopReportsMap.containsKey(stop.getID())) {
                    ArrayList<Report> reports = stopReportsMap.get(stop.getID());
                    reports.add(rep);
                    stopReportsMap.put(stop.getID(), reports);
                } else {
                    ArrayList<Report> reports = new ArrayList<Report>();
                    reports.add(rep);
                    stopReportsMap.put(stop.getID(), reports);
                }
            }

            if (rep.getReferencedLines() != null) {
                Line line = rep.getReferencedLines().get(0);
                if (lineReportsMap.containsKey(line.getEfaLineID(lineIdTemplate))) {
                    ArrayList<Report> reports = lineReportsMap.get(line.getEfaLineID(lineIdTemplate));
                    reports.add(rep);
                    lineReportsMap.put(line.getEfaLineID(lineIdTemplate), reports);
                } else {
                    ArrayList<Report> reports = new ArrayList<Report>();
                    reports.add(rep);
                    lineReportsMap.put(line.getEfaLineID(lineIdTemplate), reports);
                }
            }

            // A report with a non-empty trip code must also reference at least one line; the first
            // line's getEfaLineID() without a template builds the key.
            if (!rep.getTripCode().isEmpty()) {
                Line line = rep.getReferencedLines().get(0);
                String efaLineId = line.getEfaLineID();

                //remove blanks for current identifier as well.
                String lineID = efaLineId.replaceAll(" ", "");
                String lineIdWithTripCode = lineID + ":" + rep.getTripCode();
                if (tripCodeReportsMap.containsKey(lineIdWithTripCode)) {
                    ArrayList<Report> reports = tripCodeReportsMap.get(lineIdWithTripCode);
                    reports.add(rep);
                    tripCodeReportsMap.put(lineIdWithTripCode, reports);
                } else {
                    ArrayList<Report> reports = new ArrayList<Report>();
                    reports.add(rep);
                    tripCodeReportsMap.put(lineIdWithTripCode, reports);
                }
            }
        }
    }

    /**
     * Only the orientation sensor is read, and values 0, 1 and 2 become bearing, pitch and roll;
     * other sensor types are ignored.
     */
    @Override
    public void onSensorChanged(SensorEvent e) {
        if (e.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            bearing = e.values[0];
            pitch = e.values[1];
            roll = e.values[2];
        }
    }

    /**
     * Cancels the pending expiry check only: listeners stay registered and the providers keep
     * running until resumeLocationListeners reposts it.
     */
    public void pauseLocationListeners() {
        if (currentOdvHandler != null) {
            currentOdvHandler.removeCallbacks(refreshCurrentOdvListeners);
        }
    }


    /**
     * The flag is cleared again in onResponseReceived or onAborted for line-finder requests.
     */
    public void refreshLines() {
        LineFinderRequest lfr = new LineFinderRequest(this);
        lfr.start();

        isRefreshingLines = true;
    }

    /**
     * Requests add-info notes only; reports are not refreshed.
     */
    public void refreshAddInfoNotes() {
        lastDisruptionUpdate = System.currentTimeMillis();
        lastNotesUpdateContainedNewEntries = false;

        currentAddInfoRequest = new AddInfoRequest(this);
        currentAddInfoRequest.start();

    }

    /**
     * Starts the add-info request and, when a community ID exists, the report request; each result
     * arrives in onResponseReceived.
     */
    public void refreshNotes() {

        lastDisruptionUpdate = System.currentTimeMillis();
        lastNotesUpdateContainedNewEntries = false;

        // the parameter is necessary for result processing 
        currentAddInfoRequest = new AddInfoRequest(this);
        currentAddInfoRequest.start();
        refreshReports();
    }

    /**
     * The extra listener receives only whichever of the two responses is handled first, because
     * onResponseReceived clears it after one call.
     */
    public void refreshNotes(IHttpListener additionalListener) {
        additionalHttpListener = additionalListener;
        refreshNotes();
    }

    /**
     * The extra listener is stored even when no report request is sent for lack of a community ID,
     * and then waits for the next handled response.
     */
    public void refreshReports(IHttpListener additionalListener) {
        additionalHttpListener = additionalListener;
        this.refreshReports();

    }

    /**
     * Without a community ID nothing is sent. Otherwise it posts the JSON message to the
     * showReports endpoint, asking for infrastructure, occupancy and disruption types. The
     * response arrives in the report branch of onResponseReceived.
     */
    public void refreshReports() {
        String userID;

        userID = ProfileManager.getInstance().getMobileCommunityID();
        if (userID != null) {
            try {

                JSONObject m = GetReportsMessage.createJson(userID, true);
                String baseURl = AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl + "/showReports?";
                baseURl += "&type=INFRASTRUCTURE";  //Escalator/Elevator Reports
                baseURl += "&type=OCCUPANCY";
                baseURl += "&type=DISRUPTION";

                byte[] data = m.toString().getBytes();

                HttpPostRequest.request(baseURl, data, null, this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removing an absent listener does nothing.
     */
    public void removeDisruptionListener(DisruptionUpdateListener l) {
        if (disruptionListeners.contains(l)) {
            disruptionListeners.remove(l);
        }
    }

    /**
     * Locks both this instance and the map.
     */
    public synchronized Object removeGlobalValue(String key) {
        synchronized (exchangeData) {
            return exchangeData.remove(key);
        }
    }

    /**
     * Does nothing for an absent key.
     */
    public void tryRemoveGlobalValue(String key) {
        if (hasGlobalValue(key)) {
            removeGlobalValue(key);
        }
    }

    /**
     * Always tells the listener NONE before removing it. The providers keep running until the next
     * periodic check finds the map empty.
     */
    @Override
    public void removeLocationListener(CurrentOdvListener l) {
        synchronized (currentOdvListeners) {
            if (l != null) {
                l.onUpdatesStopped(CurrentOdvListener.LocationErrors.NONE);
                currentOdvListeners.remove(l);
            }
        }
    }


    /**
     * Like the one-argument version, but the NONE notice is optional.
     */
    public void removeLocationListener(CurrentOdvListener l, boolean informOnRemove) {
        synchronized (currentOdvListeners) {
            if (l != null) {
                if (informOnRemove) {
                    l.onUpdatesStopped(CurrentOdvListener.LocationErrors.NONE);
                }
                currentOdvListeners.remove(l);
            }
        }
    }


    /**
     * Tells every listener NONE and clears the map; the providers stop at the next periodic check.
     */
    public void removeLocationListeners() {
        synchronized (currentOdvListeners) {
            for (CurrentOdvListener l : currentOdvListeners.keySet()) {
                l.onUpdatesStopped(CurrentOdvListener.LocationErrors.NONE);
            }
            currentOdvListeners.clear();
        }
    }

    /**
     * Silently removes every listener with a finite deadline, keeping those registered with
     * Long.MAX_VALUE. They are collected first because removing during key-set iteration would
     * throw ConcurrentModificationException.
     */
    public void removeLocationListenersWithTimeLimit() {
        // under lock
        synchronized (currentOdvListeners) {
            List<CurrentOdvListener> listenersToRemove = new ArrayList<CurrentOdvListener>(currentOdvListeners.size());
            Iterator<CurrentOdvListener> iter = currentOdvListeners.keySet().iterator();

            while (iter.hasNext()) {
                CurrentOdvListener l = iter.next();

                if (currentOdvListeners.get(l) != Long.MAX_VALUE) {
                    listenersToRemove.add(l);
                }
            }

            for (CurrentOdvListener l : listenersToRemove) {
                currentOdvListeners.remove(l);
            }
        }

    }

    /**
     * Runs the expiry check at once and from then on every 5 s, but only if tracking was started
     * and listeners remain.
     */
    public void resumeLocationListeners() {
        synchronized (currentOdvListeners) {
            if (currentOdvHandler != null && currentOdvListeners.size() > 0) {
                currentOdvHandler.post(refreshCurrentOdvListeners);
            }
        }
    }

    @Override
    public synchronized void saveGlobalValue(String key, Object value) {
        exchangeData.put(key, value);
    }

    /**
     * One-shot: cleared after its first callback.
     */
    public void setAdditionalHttpListener(IHttpListener additionalListener) {
        additionalHttpListener = additionalListener;
    }

    /**
     * Unlike the additional listener, this one is kept and called on every handled response.
     */
    public void setFragmentHttpListener(IHttpListener additionalListener) {
        fragmentHttpListener = additionalListener;
    }

    /**
     * The manager must be non-null. Each beacon position triggers informOdvListeners, which
     * chooses again through getCurrentOdv, so the beacon value wins only while fresh.
     */
    public void setBeaconManager(BeaconManager bm) {
        beaconManager = bm;

        beaconManager.addLocationListener(new CurrentOdvListener() {

            @Override
            public void onNewCurrentOdv(Odv odv) {
                // we do not know what information is included - must update all for quick show
                informOdvListeners();
            }

            @Override
            public void onUpdatesStopped(LocationErrors locationError) {
            }

        });
    }

    public void setContext(Context c) {
        context = null;
        context = c;


    }

    /**
     * Stores the fix and its accuracy on the given listener, then converts longitude, latitude and
     * altitude to map coordinates. On success it stamps the time, records the last known position
     * and notifies listeners. If the conversion throws, a stop-finder request at the raw position
     * supplies coordinates from its first match instead. The accuracy is set first, so it updates
     * even if both paths fail.
     */
    public void setCurrentLocation(
            final ExtendedLocationListener source,
            Location l

    ) {
        source.currentLocation = l;
        source.currentOdv.setAccuracy(source.currentLocation.getAccuracy());

        //Transforming and sending location request
        transformCoord.setX(l.getLongitude());
        transformCoord.setY(l.getLatitude());
        transformCoord.setZ(l.getAltitude());
        try {
            long begin = System.currentTimeMillis();
            Coordinate coord = coordTransformer.transformCoordinate(transformCoord, (short) 0, (short) 0);
            Log.d("CoordTransformation", "Transformation from " + transformCoord.getX() + "," + transformCoord.getY() + " to " + coord.getX() + "," + coord.getY() + " took " + (System.currentTimeMillis() - begin) + "ms.");
            source.currentOdv.setCoords(coord.getX(), coord.getY());
            source.currentOdv.setRealTime(DateTimeHelper.now());
            lastKnownPosition = source.currentOdv;
            informOdvListeners();
        } catch (Exception e) {
            //If transformation does not work -> try server based coordinate transformation.
            StopFinderRequest sf = new StopFinderRequest(source.currentLocation.getLongitude(), source.currentLocation.getLatitude(), 0, "WGS84[DD.ddddd]",
                    new IHttpListener() {
                        // Forwards an abort of the fallback request to the one-shot listener and
                        // clears it.
                        @Override
                        public void onAborted(HttpRequest request) {
                            if (additionalHttpListener != null) {
                                additionalHttpListener.onAborted(request);
                                additionalHttpListener = null;
                            }
                        }

                        @Override
                        public void onContentUpdate(HttpRequest request) {

                        }

                        @SuppressWarnings("unchecked")
                        @Override
                        public void onResponseReceived(HttpRequest request) {
                            if (request instanceof StopFinderRequest) {
                                StopFinderRequest sf = (StopFinderRequest) request;
                                // With no match, the Odv keeps its previous coordinates and no
                                // listener is notified.
                                if (sf.getPossibleMatches().size() > 0) {
                                    Odv odv = sf.getPossibleMatches().get(0);
                                    source.currentOdv.setCoords(odv.getCoordX(), odv.getCoordY());
                                    source.currentOdv.setRealTime(DateTimeHelper.now());
                                    source.currentOdv.setMapName(odv.getMapName());
                                    source.currentOdv.setPlaceName(odv.getPlaceName());
                                    informOdvListeners();
                                    informOdvListeners();
                                }
                            }
                        }
                    });
            sf.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
            sf.start();
        }
        // Any source other than the coarse listener is logged as FINE.
        MDVLogger.d("GPS", "Position from " + (source == coarseListener ? "COARSE" : "FINE"));
    }

    /**
     * Pushes getCurrentOdv's pick to every registered listener and then to the passive one. The
     * keys are copied under the lock, so a callback that removes itself on this thread does not
     * disturb the iteration.
     */
    protected void informOdvListeners() {

        Odv odv = getCurrentOdv();  // uses internal sorting on which to use!!


        synchronized (currentOdvListeners) {
            Iterator<CurrentOdvListener> iter = new ArrayList<CurrentOdvListener>(currentOdvListeners.keySet()).iterator();

            while (iter.hasNext()) {
                CurrentOdvListener l = iter.next();
                l.onNewCurrentOdv(odv);
            }
        }

        if (passiveCurrentOdvListener != null) {
            // Called outside the map lock.
            passiveCurrentOdvListener.onNewCurrentOdv(odv);
        }
    }

    public void setFakeLocation(Location fakeLocation) {
        this.fakeLocation = fakeLocation;
    }

    /**
     * Replaces any previous passive listener.
     */
    public void setPassiveCurrentOdvListener(CurrentOdvListener l) {
        passiveCurrentOdvListener = l;

    }

    /**
     * Returns silently without a context. For the first listener it either feeds the fake location
     * once through the coarse listener or requests network updates every 5 s and GPS every 1 s,
     * swallowing failures such as a missing permission or provider. It then schedules the first
     * expiry check. It records the listener's deadline, overwriting any earlier one, and hands
     * over the current position at once if valid.
     */
    @Override
    public void startLocationListeners(CurrentOdvListener listener, long forHowLong) {
        if (this.context == null) {
            return;
        }

        if (currentOdvListeners.size() == 0) {
            // beginning to startLocationListener

            if (fakeLocation != null) {
                setCurrentLocation(coarseListener, fakeLocation);
            } else {
                LocationManager lm = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
                try {
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000L, 0, getCoarseListener());
                } catch (Exception ex) {
                }
                try {
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0, getFineListener());
                } catch (Exception ex) {
                }
                if (beaconManager != null) {
                    beaconManager.startScanning();
                }
            }

            // The calling thread needs a looper, because new Handler() uses it.
            currentOdvHandler = new Handler();
            // the listener check is re-scheduled every 5 seconds
            currentOdvHandler.postDelayed(refreshCurrentOdvListeners, CURRENT_POSITION_LISTENER_CHECK_INTERVAL);

        }

        synchronized (currentOdvListeners) {
            // Stored unchanged because adding Long.MAX_VALUE to the current time would overflow to
            // a negative deadline and expire at the first check. Otherwise, e.g., 30000 ms
            // registered at time t gives t + 30000.
            if (forHowLong == Long.MAX_VALUE) {
                currentOdvListeners.put(listener, forHowLong); // walks with no timeout!
            } else {
                currentOdvListeners.put(listener, System.currentTimeMillis() + forHowLong);
            }
        }

        Odv odv = getCurrentOdv();
        // Only a position with valid coordinates is handed over; otherwise the listener waits for
        // the next push.
        if (odv != null && odv.hasValidCoordinates()) {
            listener.onNewCurrentOdv(odv);
        }
    }


    public void stopDisruptionUpdates() {
        // Only sets the interval field to Long.MAX_VALUE.
        disruptionUpdateInterval = Long.MAX_VALUE;
    }

    /**
     * Clears all listeners without notifying them, unregisters both providers and stops beacon
     * scanning. It then marks both providers unavailable, so getBestAvailableListener returns null
     * until the next fix. Finally it sets the coordinates of whatever getCurrentOdv now returns,
     * the beacon Odv if still fresh, else dummyOdv.
     */
    @Override
    public void stopLocationListeners() {
        Log.d("LocationListeners", "Stopping location updates...");
        synchronized (currentOdvListeners) {// TO MAKE SURE Thread-Safety
            currentOdvListeners.clear();
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            lm.removeUpdates(getCoarseListener());
        } catch (Exception ex) {
        }
        try {
            lm.removeUpdates(getFineListener());
        } catch (Exception ex) {
        }
        if (beaconManager != null) {
            beaconManager.stopScanning();
        }

        // Set both providers to unavailable
        getCoarseListener().onProviderDisabled("network");
        getFineListener().onProviderDisabled("gps");
        getCurrentOdv().setCoords(-1, -1);
    }


    /**
     * Per-provider state: the last raw Location, its converted Odv and an availability flag. The
     * flag turns true on each fix and false when the provider is disabled, out of service or
     * temporarily unavailable. Enabling the provider alone does not set it.
     */
    private class ExtendedLocationListener implements LocationListener {

        Location currentLocation;
        Odv currentOdv;
        /**
         * initLocationListeners sets this again to the same 60 s value.
         */
        long positionLifetime = LOCATION_PROVIDER_LIFETIME_DURATION;

        private boolean isAvailable;


        public ExtendedLocationListener() {
            super();
            isAvailable = false;
            // reset gives currentOdv a value before any fix, so freshness checks never see null.
            reset();
        }

        private boolean isPositionOutdated() {
            // True once more than positionLifetime ms have passed since the Odv's last real-time
            // stamp.
            return DateTimeHelper.now() - currentOdv.getRealTime() > positionLifetime;
        }


        @Override
        public void onLocationChanged(Location location) {
            // Marked available before processing, so getBestAvailableListener can pick this
            // listener once the position is stamped.
            setIsAvailable(true);

            setCurrentLocation(this, location);
        }

        @Override
        public void onProviderDisabled(String provider) {

            setIsAvailable(false);
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                setIsAvailable(false);
            }
        }

        /**
         * Sets a raw Location at longitude and latitude -1 and an Odv at the configured fallback
         * map coordinates, with the current-position type and localized name; no real time is set
         * here.
         */
        public void reset() {
            currentLocation = new Location(LocationManager.GPS_PROVIDER);
            currentLocation.setLongitude(-1);
            currentLocation.setLatitude(-1);

            currentOdv = new Odv(AppConfig.getInstance().Map_Name);
            currentOdv.setType(Odv.TYPE_ODV_CURRENT_POSITION);
            currentOdv.setCoords(AppConfig.getInstance().Map_FallbackX, AppConfig.getInstance().Map_FallbackY);
            currentOdv.setName(I18n.get("CurrentLocation"));
        }


        public boolean isAvailable() {
            return isAvailable;
        }

        public void setIsAvailable(boolean isAvailable) {
            this.isAvailable = isAvailable;
        }
    }

}
