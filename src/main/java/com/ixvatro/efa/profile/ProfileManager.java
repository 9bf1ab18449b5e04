/*
 * Keeps the user's journey-planner profile. Settings live in four SharedPreferences files, and
 * stop and trip histories and favorites go through ProfileFileHelper, with in-memory lists in
 * front that are filled on first read. A shared instance comes from getInstance(Context...), whose
 * constructor prepares file storage, imports an existing "profile" database into it, opens the
 * preference files and rewrites a few older keys. Settings are edited in a working copy:
 * commitCurrentPreferences copies it into the saved set, and resetCurrentPreferences restores it
 * from there. Request parameters and the changed-settings summary are built from that working
 * copy. Trip monitoring jobs, notification lines and stops, favorite lines and companion lines are
 * stored as Gson JSON strings in the app preferences.
 */
package com.ixvatro.efa.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Xml;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.R;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJob;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ProfileManager {
    public static final String FAVORITE_LIST_PREFERENCE_KEY = "FavoriteListPreference";
    public static final String DISRUPTION_FILTER_PREFERENCE_KEY = "DisruptionFilterPreference";
    /**
     * The notification-line key holds a JSON object that maps a line's service id ("net:branch"
     * followed by id) to whether its notifications are on. The stop key holds a JSON array of Odv
     * objects.
     */
    public static final String NOTIFICATION_LINE_LIST_PREFERENCE_KEY = "NOTIFICATION_LINE_LIST_PREFERENCE_KEY";
    public static final String NOTIFICATION_STOP_LIST_PREFERENCE_KEY = "NOTIFICATION_STOP_LIST_PREFERENCE_KEY";
    /**
     * The favorite-line and trip-monitoring keys each hold a whole JSON array in the app
     * preferences, and every save overwrites the complete array.
     */
    public static final String FAVORITE_LINE_LIST_PREFERENCE_KEY = "FAVORITE_LINE_LIST_PREFERENCE_KEY";
    public static final String TRIP_MONITORING_JOBS_KEY = "TRIP_MONITORING_JOBS_KEY";
    /**
     * Holds the JSON array of lines that updateCompanionNotificationLines adds to or removes from.
     * A missing key reads back as an empty list.
     */
    public static final String COMPANION_NOTIFICATION_LINE_LIST_PREFERENCE_KEY = "COMPANION_NOTIFICATION_LINE_LIST_PREFERENCE_KEY";

    /**
     * Preference file names. MY_PREFERENCES_NAME is the saved settings set (efaPrefs),
     * CURRENT_PREFERENCES_NAME is the editable working copy, CLIENT_STATE_PREFERENCES_NAME holds
     * app state and the JSON lists (appPrefs), and HISTORY_LIST_VIA_PREFERENCES_NAME is exposed
     * through getHistoryPreferences.
     */
    public static final String MY_PREFERENCES_NAME = "MyJPSettings";
    public static final String CURRENT_PREFERENCES_NAME = "CurrentJPSettings";
    public static final String CLIENT_STATE_PREFERENCES_NAME = "CompanionStatePreferences";
    public static final String HISTORY_LIST_VIA_PREFERENCES_NAME = "HistoryViaPreferences";

    // the instance to be accessed publicly
    private static ProfileManager instance = null;
    /**
     * updateLastOdv passes this to removeExcessiveLastOdvs after every insert, so storage keeps at
     * most 25 recent stops.
     */
    private static int MAX_LAST_ODVS = 25; // defines maximum last odvs in local database
    private static int MAX_FAVORITE_ODVS = 10;
    /**
     * Each updateLastTrip and updateLastTripWithVias variant passes this cap to
     * removeExcessiveLastTrips after inserting.
     */
    private static int MAX_LAST_TRIPS = 25; //  defines maximum last trips in local database
    private static int MAX_FAVORITE_TRIPS = 10;
    /**
     * updateLastLine trims the stored recent lines to this many after each insert.
     */
    private static int MAX_LAST_LINES = 25; //  defines maximum last lines in local database
    
    /**
     * This is null when the manager was built by the no-argument getInstance. getInstance(Context)
     * fills it in later if it is still null, but that does not open the preference files.
     */
    protected Context context;
    /**
     * This is only set when the constructor gets createDatabase true. Every history and favorite
     * method dereferences it, so those methods need an instance created that way.
     */
    private ProfileFileHelper profileHelper = null;
    /**
     * This is only used to import a database that already exists into file storage during
     * construction.
     */
    private ProfileDBHelper dbHelper = null;
    
    /**
     * All four preference handles stay null when the constructor gets a null context.
     */
    private SharedPreferences efaPrefs = null;
    private SharedPreferences currentEfaPrefs = null;
    private SharedPreferences appPrefs = null;
    private SharedPreferences historyViaPrefs = null;

    //Set to true once the notification lines have been saved
    public boolean monitoredLinesSynchIsCompleted = false;

    /**
     * These are in-memory caches of the stored lists, with the newest entries at index 0. An empty
     * list counts as "not loaded", so the getters go back to storage whenever a list is empty.
     */
    public ArrayList<Odv> lastOdvs = new ArrayList<Odv>();
    public ArrayList<FavoriteOdv> favoriteOdvs = new ArrayList<FavoriteOdv>();
    public ArrayList<Connection> lastTrips = new ArrayList<Connection>();
    public ArrayList<FavoriteConnection> favoriteTrips = new ArrayList<FavoriteConnection>();
    public ArrayList<TripMonitoringJob> tripMonitoringJobs = new ArrayList<TripMonitoringJob>();

    /**
     * If no shared instance exists yet, this returns a new manager with no context and no storage
     * on each call. That object is not kept in instance, and its preference handles are null.
     */
    public static ProfileManager getInstance() {
        if (instance != null) {
            return instance;
        }
        else {
            return new ProfileManager(null, false);
        }
    }
    
    public static ProfileManager getInstance(Context context) {
        return getInstance(context, true);
    }
    
    /**
     * createDatabase only matters for the call that creates the shared instance. Later calls
     * return the same object and only supply a context if it had none.
     */
    public static ProfileManager getInstance(Context context, boolean createDatabase) {
        if (instance == null) {
            instance = new ProfileManager(context, createDatabase);
        }
    
        if (instance.context == null) {
            instance.context = context;
        }
    
        return instance;
    }

    /**
     * The injected helpers are used only if this call creates the shared instance. Storage is
     * always set up, as with createDatabase true.
     */
    public static ProfileManager getInstance(Context context,
                                             ProfileFileHelper profileFileHelper,
                                             ProfileDBHelper profileDBHelper) {
        if (instance == null) {
            instance = new ProfileManager(context, true, profileFileHelper, profileDBHelper);
        }

        if (instance.context == null) {
            instance.context = context;
        }

        return instance;
    }

    public ProfileManager(Context context, boolean createDatabase) {
        this(context, createDatabase, null, null);
    }

    /**
     * Construction order matters. File storage is prepared first so that an old database can be
     * imported into it. Then the preference files are opened, and then older preference values are
     * rewritten in place.
     */
    public ProfileManager(Context context, boolean createDatabase,
                          ProfileFileHelper profileFileHelper,
                          ProfileDBHelper profileDBHelper) {
        this.context = context;
    
        if (createDatabase) {
            if (profileHelper == null) {
                if (profileFileHelper != null) {
                    profileHelper = profileFileHelper;
                }
                else {
                    profileHelper = new ProfileFileHelper(context, "profile");
                }
                // prepare runs before anything reads from or imports into the file helper.
                profileHelper.prepare();
            }
    
            // Import only happens when a "profile" database is present. An injected dbHelper is
            // ignored for import if that database does not exist.
            boolean profileDbExisting = ProfileDBHelper.isDBExisting("profile");
    
            if (profileDBHelper != null) {
                dbHelper = profileDBHelper;
            }
            else if (profileDbExisting) {
                dbHelper = new ProfileDBHelper(context, "profile", 3);
            }
    
            if (dbHelper != null && profileDbExisting) {
                convertDBToFileStorage(context, dbHelper.getDatabaseName());
            }
        }
    
        // The files are opened with mode 0 (Context.MODE_PRIVATE). Without a context they stay
        // null, and the later efaPrefs steps are skipped or fail inside the try block.
        if (context != null) {
            efaPrefs = context.getSharedPreferences(MY_PREFERENCES_NAME, 0);
            currentEfaPrefs = context.getSharedPreferences(CURRENT_PREFERENCES_NAME, 0);
            appPrefs = context.getSharedPreferences(CLIENT_STATE_PREFERENCES_NAME, 0);
            historyViaPrefs = context.getSharedPreferences(HISTORY_LIST_VIA_PREFERENCES_NAME,0);
            
        }
    
        // Move the hidden POI categories from the EFA prefs to the app prefs, if necessary
        if (efaPrefs != null && efaPrefs.contains("Map.POICategoriesSelection.HiddenCategories")) {
            // The value is copied into the app preferences before the key is removed with a
            // synchronous commit. Once the key is gone, this move does not run again.
            String poiCategoriesSelection = efaPrefs.getString("Map.POICategoriesSelection.HiddenCategories", "");
            setAppPreference("Map.POICategoriesSelection.HiddenCategories", poiCategoriesSelection);
            efaPrefs.edit().remove("Map.POICategoriesSelection.HiddenCategories").commit();
        }

        // Turns an older int bikeTakeAlong into a boolean. A value above 0 becomes true, 0 becomes
        // false, and a missing key (the -1 default) takes the config default. If the key already
        // holds a boolean, getInt throws ClassCastException, which is caught, so the stored
        // boolean is kept. A null efaPrefs also ends up in the catch.
        try{
            int bikeTakeAlongInt = efaPrefs.getInt("bikeTakeAlong", -1);
            boolean bikeTakeAlong;
            if (bikeTakeAlongInt > 0) {
                bikeTakeAlong = true;
            }
            else if (bikeTakeAlongInt == 0) {
                bikeTakeAlong = false;
            }
            else {
                bikeTakeAlong = AppConfig.getInstance().TripSettings_takeBikeAlong;
            }
            // apply writes asynchronously, unlike the commit calls used elsewhere in this class.
            efaPrefs.edit().putBoolean("bikeTakeAlong", bikeTakeAlong).apply();
        } catch(Exception e) {
        }
    }

    /**
     * Looks for "<dbName>.db" in this.context's database list rather than the context parameter.
     * dbName comes from dbHelper.getDatabaseName(). Only on a match does it prepare the helper,
     * import every record into profileHelper and then delete the database file. A failed delete is
     * only logged.
     */
    protected void convertDBToFileStorage(Context context, String dbName) {
        String databaseList[] = this.context.databaseList();
        for (int i = 0; i < databaseList.length; i++) {
            if (databaseList[i].equals(dbName + ".db")) {
                dbHelper.prepare();
                profileHelper.importFromDataBase(dbHelper);

                // remove the old database
                boolean successful = this.context.deleteDatabase(dbName + ".db");
                if (!successful) {
                    MDVLogger.e("ProfileManager", "Could not delete database!");
                }
                else {
                    MDVLogger.d("ProfileManager", "Database deleted!");
                }
            }
        }
    }
    
    /**
     * Starts with fixed option flags and then adds every working-copy setting through
     * checkRelatedParameters. A stored key with the same name as a fixed flag overwrites it,
     * because its put comes later.
     */
    public void addDepartureParameter(HashMap<String, String> params) {
        params.put("itOptionsActive", "1");
        params.put("ptOptionsActive", "1");
        params.put("imparedOptionsActive", "1");
        params.put("excludedMeans", "checkbox");
        
        Map<String, ?> prefs = currentEfaPrefs.getAll();
        
        Iterator<String> iter = prefs.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            checkRelatedParameters(key, prefs, params, true);
        }
    }
    
    /**
     * Works like addDepartureParameter, but sends includedMeans or excludedMeans depending on the
     * config and keeps useProxFootSearch. deletedKeys are removed last, so they drop any entry,
     * including the fixed flags. For example, passing {"ptOptionsActive"} removes that flag from
     * params.
     */
    public void addTripParameter(HashMap<String, String> params, String[] deletedKeys) {
        params.put("itOptionsActive", "1");
        params.put("ptOptionsActive", "1");
        params.put("imparedOptionsActive", "1");

        if (AppConfig.getInstance().Settings_UseIncludedMeans)
            params.put("includedMeans", "checkbox");
        else
            params.put("excludedMeans", "checkbox");

        Map<String, ?> prefs = currentEfaPrefs.getAll();
        
        Iterator<String> iter = prefs.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            checkRelatedParameters(key, prefs, params, false);
        }
        if(deletedKeys != null) {
            for (String key : deletedKeys) {
                params.remove(key);
            }
        }
    }
    
    /**
     * A key listed in Settings_Related_MOT_Option_Types is not sent under its own name. Its value
     * is copied to each related key instead. For example, a key mapped to ["a","b"] with value "1"
     * puts a=1 and b=1. Other keys pass through unchanged, except that useProxFootSearch is
     * dropped for departures.
     */
    private void checkRelatedParameters(String key, Map<String, ?> prefs, HashMap<String, String> params, boolean isDeparture) {
        String val = prefs.get(key).toString();
        if(AppConfig.getInstance().Settings_Related_MOT_Option_Types.containsKey(key)) {
            for (String motKey :  AppConfig.getInstance().Settings_Related_MOT_Option_Types.get(key)) {
                params.put(motKey, val);
            }
        } else {
            if (isDeparture) {
                if (key.equals("useProxFootSearch")) {
                    //useProxFootSearch is not sent for departures
                } else {
                    params.put(key, val);
                }
            } else {
                params.put(key, val); 
            }
        }
    }
    
    /** 
     *  clear the list of favorite odvs 
     */
    public void clearFavoriteOdvs() {
        // Storage is cleared first and then the cache. An empty cache makes the next
        // getFavoriteOdvs read storage again, which is now empty as well.
        profileHelper.clearFavoriteOdvs();		
        favoriteOdvs.clear();
    }
    
    /** 
     *  clear the lists of favorite trips and odvs 
     */
    public void clearFavorites() {
        // Clears storage and cache for both favorite lists. The order within each pair matches the
        // single-list clear methods.
        profileHelper.clearFavoriteOdvs();	
        profileHelper.clearFavoriteTrips();
        
        favoriteTrips.clear();
        favoriteOdvs.clear();	    
    }
    
    /** 
     *  clear the list of favorite trips 
     */
    public void clearFavoriteTrips() {
        profileHelper.clearFavoriteTrips();
        favoriteTrips.clear();
    }
    
    /** 
     *  clear the list of last trips 
     */
    public void clearTripHistory() {
        // Both layers are cleared, so isLastTrip falls back to storage, which now holds no trips.
        profileHelper.clearLastTrips();
        lastTrips.clear();
    }
    
    /** 
     *  clear the list of last odvs/stops 
     */
    public void clearOdvHistory() {
        profileHelper.clearLastOdvs(); 
        lastOdvs.clear();
    }
    
    /** 
     *  clear the lists of last trips and odvs/stops 
     */
    public void clearHistory() {
        // Clears both history lists in storage and then both caches.
        profileHelper.clearLastOdvs();	
        profileHelper.clearLastTrips();
        
        lastOdvs.clear();
        lastTrips.clear();	    
    }

    /**
     * Replaces the saved set with the working copy, so keys missing from the working copy are
     * removed from the saved set.
     */
    public void commitCurrentPreferences() {
        copyPreferences(currentEfaPrefs, efaPrefs, false);
    }

    /**
     * With excludeTransientFields false (the value every caller here passes), the destination is
     * cleared first so that it ends up as an exact copy. True would merge instead. Only Boolean,
     * Integer and String values are copied, so Long, Float and string-set entries are absent after
     * a clearing copy. Each key is committed separately.
     */
    protected void copyPreferences(SharedPreferences src, SharedPreferences dst, boolean excludeTransientFields) {
        if (!excludeTransientFields)
            dst.edit().clear().commit();

        Map<String, ?> prefs = src.getAll();
        Iterator<String> iter = prefs.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            Object val = prefs.get(key);

            if (val instanceof Boolean)
                dst.edit().putBoolean(key, (Boolean) val).commit();
            else if (val instanceof Integer)
                dst.edit().putInt(key, (Integer) val).commit();
            else if (val instanceof String)
                dst.edit().putString(key, val.toString()).commit();
        }
    }

    // gets the efa key of the active efa
    // if no efa is set or the set efa does not exists, "Efa1" is assumed
    public String getActiveEfaKey() {
        // A missing value, a value that is not a String (ClassCastException is caught), or a key
        // unknown to EfaConfigs all lead to "Efa1". For example, a stored "Efa3" with no such
        // config returns "Efa1".
        String activeEfaKey = null;
        try {
            activeEfaKey = (String)GlobalDataManager.getInstance().getGlobalValue("Efa.ActiveSystem.Key");
        }
        catch (Exception ex) {
            activeEfaKey = null;
        }

        if (activeEfaKey == null || !AppConfig.getInstance().EfaConfigs.containsKey(activeEfaKey))
            activeEfaKey = "Efa1";
        return activeEfaKey;
    }

    /**
     * Returns null if even "Efa1" has no entry in EfaConfigs.
     */
    public AppConfig.EfaConfig getActiveEfa() {
        String activeEfaKey = getActiveEfaKey();
        return AppConfig.getInstance().EfaConfigs.get(activeEfaKey);
    }

    /**
     * gets the favorite odv list that contains all favorite stops on the config
     *
     * @return - favorite odv list.
     */
    public ArrayList<FavoriteOdv> getFavoriteOdvs() {
        // Returns the cache list itself, so changes a caller makes to it also change the cache. A
        // stored list that is empty is re-read on every call.
        if (favoriteOdvs.size() == 0)
            favoriteOdvs = profileHelper.getFavoriteOdvs();
        return favoriteOdvs;
    }

    /**
     * gets the favorite trip list that contains all favorite trips on the config
     *
     * @return - favorite trips list.
     */
    public ArrayList<FavoriteConnection> getFavoriteTrips() {
        if (favoriteTrips.size() == 0)
            favoriteTrips = profileHelper.getFavoriteTrips();
        return favoriteTrips;
    }

    /**
     * Parses the JSON array only while the cache is empty. If nothing is stored, it returns a
     * separate new empty list and leaves the field unchanged.
     */
    public ArrayList<TripMonitoringJob> getTripMonitoringJobs() {

        if (tripMonitoringJobs.size() == 0){
            Type type = new TypeToken<ArrayList<TripMonitoringJob>>(){}.getType();
            Gson gson = new Gson();
            String arrayListString = this.getAppPreferences().getString(TRIP_MONITORING_JOBS_KEY,"");

            if("".equals(arrayListString)){
                return new ArrayList<>();
            }

            tripMonitoringJobs =  gson.fromJson(arrayListString, type);
        }

        return tripMonitoringJobs;
    }

    /**
     * Loads the cache first so the replacement works on stored jobs. An old entry is matched by
     * equals, or else by the first job with a non-null equal id. The break after remove stops the
     * for-each before its iterator would throw ConcurrentModificationException. The new job is
     * appended, so an updated job moves to the end.
     */
    public synchronized void saveOrUpdateTripMonitoringJob(TripMonitoringJob job){
        getTripMonitoringJobs();
        //Se la lista delle job contiene già questa job (tramite equals)  o contiene una job con lo stesso id, rimuoviamo la vecchia e inseriamo quella nuova
        if(tripMonitoringJobs.contains(job)){
            tripMonitoringJobs.remove(job);
        }else{
            for(TripMonitoringJob myJob : tripMonitoringJobs){
                if(myJob.getId()!=null && myJob.getId().equals(job.getId())){
                    tripMonitoringJobs.remove(myJob);
                    //Se abbiamo trovato l'elemento possiamo uscire
                    break;
                }
            }
        }
        // Before writing, disruptions and delays are set to null on every cached job's journeys.
        // This also changes the in-memory objects, not just the JSON. The list is copied before
        // serialization and written with a synchronous commit.
        tripMonitoringJobs.add(job);
        //Rimuoviamo i dati accessori dalle journey prima di salvarle
        for(TripMonitoringJob myJob : tripMonitoringJobs){
            for(TripMonitoringJourney journey : myJob.getJourneys()){
                journey.setDisruptions(null);
                journey.setDelays(null);
            }
        }

        SharedPreferences sharedpreferences = this.getAppPreferences();
        Type type = new TypeToken<ArrayList<TripMonitoringJob>>(){}.getType();
        Gson gson = new Gson();
        String arrayListString = gson.toJson(new ArrayList<>(tripMonitoringJobs),type);
        sharedpreferences.edit().putString(TRIP_MONITORING_JOBS_KEY, arrayListString).commit();

    }

    /**
     * This is null when the manager was built without a context, and every JSON-list method reads
     * and writes through it.
     */
    public SharedPreferences getAppPreferences() {
        return appPrefs;
    }

    /**
     * This has no cache and reads from the file helper on every call.
     */
    public ArrayList<Line> getLastLines() {
        return profileHelper.getLastLines();
    }

    /**
     * gets the last odv list that contains all last stops on the config
     *
     * @return - last stops list.
     */
    public ArrayList<Odv> getLastOdvs() {
        if (lastOdvs.size() == 0)
            lastOdvs = profileHelper.getLastOdvs();
        return lastOdvs;
    }

    /**
     * gets the last trip list that contains all last trips on the config
     *
     * @return - last trips list.
     */
    public ArrayList<Connection> getLastTrips() {
        if (lastTrips.size() == 0)
            lastTrips = profileHelper.getLastTrips();
        return lastTrips;
    }
    
    /**
     * Returns null when no id has been stored. removeMobileCommunityID deletes it again.
     */
    public String getMobileCommunityID() {
        return appPrefs.getString("MobileCommunityUserID", null);
    }

    /**
     * Permits are stored as a string. A missing value (Integer.parseInt(null) throws
     * NumberFormatException) or non-numeric text gives -1.
     */
    public int getMobileCommunityPermits() {
        String mobileCommunityPermits = getAppPreference("MobileCommunityPermits");
        int ret = -1;
        try {
            ret = Integer.parseInt(mobileCommunityPermits);
        } catch (NumberFormatException ex) {
        }
        return ret;
    }

    public SharedPreferences getEfaPreferences() {
        return efaPrefs;
    }

    public SharedPreferences getHistoryPreferences(){
        return historyViaPrefs;
    }


    public SharedPreferences getCurrentEfaPrefs() {
        return currentEfaPrefs;
    }

    /**
     * Reads only string values and returns null when the key is missing. setAppPreference(String,
     * int) stores ints as strings so that they can be read here.
     */
    public String getAppPreference(String key) {
        return appPrefs.getString(key, null);
    }    

    public String getAppPreference(String key, String defValue) {
        return appPrefs.getString(key, defValue);
    }    

    /**
     * Builds a query string from the working copy. It always sends excludedMeans, applies no
     * related-MOT expansion and appends keys and values as they are, leaving a trailing "&". For
     * example, a working copy of {changeSpeed=normal} gives
     * "itOptionsActive=1&ptOptionsActive=1&imparedOptionsActive=1&excludedMeans=checkbox&changeSpeed=normal&".
     */
    public String getTripParameterString() {
        String params = "";
        
        params += "itOptionsActive=1&";
        params += "ptOptionsActive=1&";
        params += "imparedOptionsActive=1&";
        params += "excludedMeans=checkbox&";
        
        Map<String, ?> prefs = currentEfaPrefs.getAll();
        
        Iterator<String> iter = prefs.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            String val = prefs.get(key).toString();
            params += key + "=" + val + "&";
        }
        return params;
    }
    
    public boolean hasAppPreference(String key) {
        return appPrefs.contains(key);
    }   

    /**
     * Seeds config defaults into the saved set only for keys that are absent, so the user's stored
     * choices survive. It ends by rebuilding the working copy from the saved set. It needs an
     * instance constructed with a context. For example, Mot_DefaultExcluded "1,5" writes
     * exclMOT_1=1 and exclMOT_5=1 if they are missing.
     */
    public void init() {
        String mDefault = AppConfig.getInstance().Mot_DefaultExcluded;
        if (mDefault != null) {                    
            String[] motList =  mDefault.split(",");
            for (int i = 0; i < motList.length; i++) {
                String mKey = "exclMOT_" + motList[i];
                if (!efaPrefs.contains(mKey))
                    efaPrefs.edit().putInt(mKey, 1).commit();
            }
        }
        // The walk-time default is stored as an int and only when it is 0 or more. The line
        // restriction default is stored as a string. Both types matter for the string comparisons
        // in getChangedParameters.
        if (!efaPrefs.contains("trITMOTvalue100") && AppConfig.getInstance().Settings_DefaultMaxWalkTime >= 0)
            efaPrefs.edit().putInt("trITMOTvalue100", AppConfig.getInstance().Settings_DefaultMaxWalkTime).commit();
        if (!efaPrefs.contains("lineRestriction") && AppConfig.getInstance().Settings_DefaultLineRestriction >= 0)
            efaPrefs.edit().putString("lineRestriction", "" + AppConfig.getInstance().Settings_DefaultLineRestriction).commit();
        if (!efaPrefs.contains("changeSpeed"))
            efaPrefs.edit().putString("changeSpeed", "normal").commit();
        if (!efaPrefs.contains("routeType") && AppConfig.getInstance().Settings_DefaultRouteType != null && AppConfig.getInstance().Settings_DefaultRouteType.length()>0)
            efaPrefs.edit().putString("routeType", AppConfig.getInstance().Settings_DefaultRouteType).commit();

        // The cache flag is stored as the string "true", since app preferences hold string values.
        if (!appPrefs.contains("AppCache.Enabled"))
            appPrefs.edit().putString("AppCache.Enabled", "true").commit();

        if (!efaPrefs.contains("useProxFootSearch"))
            efaPrefs.edit().putBoolean("useProxFootSearch", AppConfig.getInstance().Settings_DefaultUseProxFootSearch).commit();
                

        // Copied into AppConfig on every init, defaulting to "m". Any value set only by
        // setUnitOfLength is replaced here.
        AppConfig.getInstance().App_UnitOfLength = appPrefs.getString("UnitOfLength", "m");

        // These calls go through getInstance(), which returns the stored shared instance when one
        // exists rather than necessarily this object. The stored value is the string "true" or
        // "false".
        if (!getInstance().hasAppPreference("UseContacts.Enabled")) {
            if ( AppConfig.getInstance().Settings_DefaultUseContacts) {
                getInstance().setAppPreference("UseContacts.Enabled", "true");
            } else {
                getInstance().setAppPreference("UseContacts.Enabled", "false");
            }
        }

        // A random id is written only while none exists, so it stays the same across later inits.
        if (!getInstance().hasAppPreference("installid")) {
            getInstance().setAppPreference("installid", UUID.randomUUID().toString());
        }

        
        // Runs last so that the working copy includes the defaults just seeded.
        resetCurrentPreferences();
    }
    
    /** 
     *  check if an odv is a favorite one.
     *
     *  @param odv - odv object to be checked.
     *  
     *  @return true, if object is a favorite odv.
     */
    public boolean isFavoriteOdv(Odv odv) {
         // check cached list.
        if (favoriteOdvs.size() > 0) {
            for (FavoriteOdv favOdv : favoriteOdvs) {
                if (odv.equalsForEFA(favOdv))
                    return true;
            }
            
            // When the cache has entries and none match, storage is not consulted. Storage is only
            // asked when the cache is empty.
            return false;
        }       
        
        return profileHelper.containsFavoriteOdv(odv);
    }
    
    /** 
     *  check if a trip is a favorite one.
     *
     *  @param conn - trip to be checked.
     *  
     *  @return true, if object is a favorite trip.
     */
    public boolean isFavoriteTrip(Connection conn) {
        // check cached list.
        if (favoriteTrips.size() > 0) {
            for (Connection favConn : favoriteTrips) {
                if (conn.equalsForEFA(favConn))
                    return true;
            }
            
            // Same rule as isFavoriteOdv: a non-empty cache is authoritative.
            return false;
        }
        
        return profileHelper.containsFavoriteTrip(conn);
    }
    
    /**
     * Matches with equalsForEFA against the cache when it has entries. Otherwise the file helper
     * decides.
     */
    public boolean isLastTrip(Connection connection) {
        // check cached list
        if (lastTrips.size() > 0) {
            for (Connection s : lastTrips) {
                if (s.equalsForEFA(connection))
                    return true;
            }
            
            return false;    
        }
    
        return profileHelper.isLastTrip(connection);
    }

    /**
     * Reads the working copy. Only a stored int of exactly 1 excludes a mode, and a missing key
     * reads as 0, so the mode is allowed. For example, exclMOT_5=1 makes isMOTAllowed(5) false.
     */
    public boolean isMOTAllowed(int motNum) {
        String key = "exclMOT_" + motNum;
        boolean isExcluded = (currentEfaPrefs.getInt(key, 0) == 1);
        boolean isAllowed = !isExcluded;

        return isAllowed;
    }
    
    /**
     * Removes from storage and then from the cache, so the two stay in step.
     */
    public void removeFavoriteOdv(Odv odv) {
        profileHelper.removeFavoriteOdv(odv);
        removeFavoriteOdvFromCache(odv);
    }
    
    public void removeFavoriteOdv(FavoriteOdv fav) {
        profileHelper.removeFavoriteOdv(fav);
        removeFavoriteOdvFromCache(fav);
    }    
    
    /**
     * Removes only the first cached entry that matches by equalsForEFA. The break prevents a
     * ConcurrentModificationException from continuing the for-each after remove.
     */
    private void removeFavoriteOdvFromCache(Odv odv) {
        for (FavoriteOdv favOdv : favoriteOdvs) {
            if (odv.equalsForEFA(favOdv)) {
                favoriteOdvs.remove(favOdv);
                break;    
            }    
        }
    }
    
    /**
     * Storage is updated before the cache, as in the other remove methods.
     */
    public void removeFavoriteTrips(FavoriteConnection connection) {
        profileHelper.removeFavoriteTrip(connection);
        removeFavoriteTripFromCache(connection);
    }
    
    private void removeFavoriteTripFromCache(FavoriteConnection conn) {
        for (FavoriteConnection connection : favoriteTrips) {
            if (conn.equalsForEFA(connection)) {
                favoriteTrips.remove(connection); 
                break;
            }    
        }
    }

    /**
     * There is no cache for lines, so only storage changes.
     */
    public void removeLastLine(Line line) {
        profileHelper.removeLastLine(line);
    }

    public void removeLastOdv(Odv fav) {
        profileHelper.removeLastOdv(fav);
        removeLastOdvFromCache(fav);
    }

    /**
     * Same single-match-then-break rule as the favorite cache removal.
     */
    private void removeLastOdvFromCache(Odv odv) {
        for (Odv lastOdv : lastOdvs) {
            if (odv.equalsForEFA(lastOdv)) {
                lastOdvs.remove(lastOdv);
                break;
            }
        }
    }

    public void removeLastTrips(Connection connection) {
        profileHelper.removeLastTrip(connection);
        removeLastTripFromCache(connection);
    }

    private void removeLastTripFromCache(Connection conn) {
        for (Connection connection : lastTrips) {
            if (conn.equalsForEFA(connection)) {
                lastTrips.remove(connection);
                break;
            }
        }
    }

    /**
     * Writes "[]" instead of deleting the key, so a later getTripMonitoringJobs parses an empty
     * list.
     */
    public void removeAllTripMonitoringJobs(){
        tripMonitoringJobs = new ArrayList<>();
        SharedPreferences sharedpreferences = this.getAppPreferences();
        Type type = new TypeToken<ArrayList<TripMonitoringJob>>(){}.getType();
        Gson gson = new Gson();
        String arrayListString =gson.toJson(new ArrayList<TripMonitoringJob>(tripMonitoringJobs),type);
        sharedpreferences.edit().putString(TRIP_MONITORING_JOBS_KEY, arrayListString).commit();
    }

    /**
     * Uses the same matching as saveOrUpdateTripMonitoringJob. If nothing matches, nothing is
     * removed, but the list is still stripped of disruptions and delays and written back.
     */
    public void removeTripMonitoringJob(TripMonitoringJob job) {
        getTripMonitoringJobs();
        if (tripMonitoringJobs.contains(job)) {
            tripMonitoringJobs.remove(job);
        } else {
            for (TripMonitoringJob myJob : tripMonitoringJobs) {
                if (myJob.getId() != null && myJob.getId().equals(job.getId())) {
                    tripMonitoringJobs.remove(myJob);
                    //Se abbiamo trovato l'elemento possiamo uscire
                    break;
                }
            }
        }
        //Rimuoviamo i dati accessori dalle journey prima di salvarle
        for (TripMonitoringJob myJob : tripMonitoringJobs) {
            for (TripMonitoringJourney journey : myJob.getJourneys()) {
                journey.setDisruptions(null);
                journey.setDelays(null);
            }
        }

        SharedPreferences sharedpreferences = this.getAppPreferences();
        Type type = new TypeToken<ArrayList<TripMonitoringJob>>() {
        }.getType();
        Gson gson = new Gson();
        String arrayListString = gson.toJson(new ArrayList<>(tripMonitoringJobs), type);
        sharedpreferences.edit().putString(TRIP_MONITORING_JOBS_KEY, arrayListString).commit();

    }
    
    /**
     * Afterwards getMobileCommunityID returns null.
     */
    public void removeMobileCommunityID() {
        appPrefs.edit().remove("MobileCommunityUserID").commit();
    }

    public void removeEfaPreference(String key) {
        efaPrefs.edit().remove(key).commit();
    }    

    public void removeAppPreference(String key) {
        appPrefs.edit().remove(key).commit();
    }

    /**
     * Throws away unsaved edits in the working copy and makes it an exact copy of the saved set.
     */
    public void resetCurrentPreferences() {
        copyPreferences(efaPrefs, currentEfaPrefs, false);
    }
    
    /**
     * A key that is not in EfaConfigs is ignored. A known key is saved globally, lines and notes
     * are refreshed, and then the HTTP XML encoding is taken from the config. valueOf needs the
     * exact enum constant name, so "UTF_8" works while "UTF-8" throws IllegalArgumentException,
     * which is logged and leaves the previous encoding in place.
     */
    public void setActiveEfaKey(String val) {
        if (AppConfig.getInstance().EfaConfigs.containsKey(val)) {
            GlobalDataManager.getInstance().saveGlobalValue("Efa.ActiveSystem.Key", val);
            GlobalDataManager.getInstance().refreshLines();
            GlobalDataManager.getInstance().refreshNotes();

            try{
                HttpRequest.XML_ENCODING = Xml.Encoding.valueOf(AppConfig.getInstance().EfaConfigs.get(val).XMLEncoding);
            }catch (IllegalArgumentException e){
                Log.e("ProfileManager","Failed to change http request encoding. Did you misspelled the encoding the name ? \n"+e.getMessage());
            }
        }
    }
    
    public void setMobileCommunityID(String val) {
        appPrefs.edit().putString("MobileCommunityUserID", val).commit();
    }

    /**
     * Writes only when the value changes. For example, a stored "3" and val 3 lead to no write.
     * The value is stored as a string, so getMobileCommunityPermits parses it back.
     */
    public void setMobileCommunityPermits(int val) {
        String mobileCommunityPermits = getAppPreference("MobileCommunityPermits");

        if (mobileCommunityPermits == null || !mobileCommunityPermits.equals(String.valueOf(val))) {
            setAppPreference("MobileCommunityPermits", String.valueOf(val));
        }
    }

    /**
     * Writes to the saved set, not the working copy, so the change reaches the working copy only
     * after resetCurrentPreferences. It returns commit's result, or false without writing for null
     * and other types such as Double.
     */
    public boolean setEfaPreference(String key, Object val) {
        if (val instanceof Boolean)
            return efaPrefs.edit().putBoolean(key, (Boolean) val).commit();
        else if (val instanceof java.lang.String)
            return efaPrefs.edit().putString(key, (java.lang.String) val).commit();
        else if (val instanceof java.lang.Integer)
            return efaPrefs.edit().putInt(key, (int) val).commit();
        else if (val instanceof java.lang.Long)
            return efaPrefs.edit().putLong(key, (long) val).commit();
        else if (val instanceof java.lang.Float)
            return efaPrefs.edit().putFloat(key, (float) val).commit();

        return false;
    }
    
    /**
     * A null key is rejected before any edit is opened.
     */
    public void setAppPreference(String key, String val) {
        if (null == key)
            throw new IllegalStateException("A null key will corrupt the preference file!");
        
        appPrefs.edit().putString(key, val).commit();
    }

    /**
     * The int is stored as a string so that getAppPreference and hasAppPreference treat it like
     * the other app values.
     */
    public void setAppPreference(String key, int val) {
        if (null == key)
            throw new IllegalStateException("A null key will corrupt the preference file!");
        String strVal  = String.valueOf(val);
        appPrefs.edit().putString(key, strVal).commit();
    }

    /**
     * Only changes AppConfig in memory. The next init sets it again from the "UnitOfLength" app
     * preference.
     */
    public void setUnitOfLength(String val) {
        AppConfig.getInstance().App_UnitOfLength = val;
    }

    /**
     * inserts or updates a single favorite odv to the database
     *
     * @param odv - odv to be inserted or updated in database.
     */
    public void updateFavoriteOdv(Odv odv, String label) {
        // Odvs tagged DONT_SAVE_IN_PROFILE are skipped. Otherwise the favorite is written to
        // storage, any cached equalsForEFA match is dropped, and the new one goes to the front, so
        // an edited label replaces the old entry instead of duplicating it.
        if (odv.getTags().contains("DONT_SAVE_IN_PROFILE") == false) {
            FavoriteOdv fav = new FavoriteOdv(odv);
            fav.setLabel(label);
          
            profileHelper.insertOrUpdateFavoriteOdv(fav); 
    
            removeFavoriteOdvFromCache(fav);
            favoriteOdvs.add(0, fav);
        }
    }
    
    /**
     * inserts or updates a list of favorite odvs to the database.
     *
     * @param favOdvList - favorite odv list to be inserted or updated in database.
     */
    public void updateFavoriteOdvs(ArrayList<FavoriteOdv> favOdvList) {
        // Replaces the stored list only. The favoriteOdvs cache keeps its current contents.
        profileHelper.replaceFavoriteOdvs(favOdvList);
    }
        
    /**
     * A current-position origin is copied and given 0,0 coordinates, so the stored favorite keeps
     * no fixed location, while the caller's Odv is not changed by setCoords.
     */
    public void updateFavoriteTrip(Odv origin, Odv destination, List<ViaPoint> vias, String label) {
        Odv start = origin;
    
        if (origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
            start = origin.copy();
            start.setCoords(0.0D, 0.0D);
        }
        
        FavoriteConnection fav = new FavoriteConnection(start, destination, vias, label);

        // Written to storage first. Then any cached equal trip is replaced by the new one at index
        // 0.
        profileHelper.insertOrUpdateFavoriteTrip(fav);
        
        removeFavoriteTripFromCache(fav);
        favoriteTrips.add(0, fav);
    }
    
    /**
     * inserts or updates a list of favorite trips to the database.
     *
     * @param favTripList - favorite trip list to be inserted or updated in database.
     */
    public void updateFavoriteTrips(ArrayList<FavoriteConnection> favTripList) {
        // Like updateFavoriteOdvs, this only changes storage and leaves favoriteTrips as it is.
        profileHelper.replaceFavoriteTrips(favTripList);
    }
    
    /**
     * inserts or updates a single last line
     *
     * @param line - last line to be inserted or updated.
     */
    public void updateLastLine(Line line) {
        // Inserts and then trims, so storage never keeps more than MAX_LAST_LINES after this call.
        profileHelper.insertOrUpdateLastLine(line);
        profileHelper.removeExcessiveLastLines(MAX_LAST_LINES);
    }

    /**
     * Tagged Odvs are not recorded. Storage is trimmed to MAX_LAST_ODVS, and in the cache the Odv
     * moves to index 0 in place of any earlier equal entry.
     */
    public void updateLastOdv(Odv odv) {
        if (odv.getTags().contains("DONT_SAVE_IN_PROFILE") == false) {
            
            profileHelper.insertOrUpdateLastOdv(odv);
            profileHelper.removeExcessiveLastOdvs(MAX_LAST_ODVS);
    
            removeLastOdvFromCache(odv);
            lastOdvs.add(0, odv);
        }
    }
    
    /**
     * Non-empty vias go to updateLastTripWithVias. Null or empty vias use the plain variant, which
     * is the only one that checks the DONT_SAVE_IN_PROFILE tag.
     */
    public void updateLastTrip(Odv origin, Odv destination, List<ViaPoint> vias) {
        if (vias != null && vias.size() > 0)
            updateLastTripWithVias(origin, destination, vias);
        else
            updateLastTrip(origin, destination);
    }

    public void updateLastTrip(ViaPoint origin, ViaPoint destination, List<ViaPoint> vias) {
        if (vias != null && vias.size() > 0)
            updateLastTripWithVias(origin, destination, vias);
        else
            updateLastTrip(origin, destination);
    }

    /**
     * A null origin means the global current Odv, wrapped in a ViaPoint. The trip is recorded only
     * if neither endpoint is tagged DONT_SAVE_IN_PROFILE.
     */
    public void updateLastTrip(ViaPoint origin, ViaPoint destination) {
        ViaPoint start = origin;

        if (start == null)
            start = new ViaPoint(GlobalDataManager.getInstance().getCurrentOdv().copy());

        if (start.getPoint().getTags().contains("DONT_SAVE_IN_PROFILE") == false &&
                destination.getPoint().getTags().contains("DONT_SAVE_IN_PROFILE") == false) {

            // Coordinates are zeroed on a copy of start, so a current-position trip is stored
            // without a concrete location.
            if (start.getPoint().getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
                start = start.copy();
                start.getPoint().setCoords(0.0D, 0.0D);
            }

            // create a new connection from this trip
            Connection conn = new Connection(start, destination);
            profileHelper.insertOrUpdateLastTrip(conn);
            removeLastTripFromCache(conn);
            lastTrips.add(0, conn);

            profileHelper.removeExcessiveLastTrips(MAX_LAST_TRIPS);
        }
    }

    /**
     * Odv form of the same flow. Here storage is trimmed before the cache is updated.
     */
    public void updateLastTrip(Odv origin, Odv destination) {
        Odv start = origin;
        
        // A null origin falls back to a copy of the global current Odv, so later changes to start
        // do not touch that shared object.
        if (start == null)
            start = GlobalDataManager.getInstance().getCurrentOdv().copy();
        
        if (start.getTags().contains("DONT_SAVE_IN_PROFILE") == false &&
                destination.getTags().contains("DONT_SAVE_IN_PROFILE") == false) {
    
            if (start.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
                start = start.copy();
                start.setCoords(0.0D, 0.0D); 
            }
            
            // create a new connection from this trip
            Connection conn = new Connection(start, destination);
            profileHelper.insertOrUpdateLastTrip(conn);
            profileHelper.removeExcessiveLastTrips(MAX_LAST_TRIPS);
            removeLastTripFromCache(conn);
            lastTrips.add(0, conn);
        }
    }

    /**
     * Unlike updateLastTrip, this does not check the DONT_SAVE_IN_PROFILE tag. The vias are
     * appended to the new Connection's via list before it is stored.
     */
    public void updateLastTripWithVias(Odv origin, Odv destination, List<ViaPoint> vias) {
        Odv start = origin;

        if (start == null)
            start = GlobalDataManager.getInstance().getCurrentOdv().copy();

        if (start.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
            start = start.copy();
            start.setCoords(0.0D, 0.0D);
        }

        // create a new connection from this trip
        Connection conn = new Connection(start, destination);

        if (vias != null) {
            // add the vias to the connection
            conn.getVias().addAll(vias);
        }

        profileHelper.insertOrUpdateLastTrip(conn);

        // Cached trips equal by equalsForEFA, which may take the vias into account, are replaced,
        // and the new trip is put first.
        removeLastTripFromCache(conn);
        lastTrips.add(0, conn);
        profileHelper.removeExcessiveLastTrips(MAX_LAST_TRIPS);
    }

    /**
     * ViaPoint form of updateLastTripWithVias. A null origin falls back to the current Odv, and a
     * current-position start gets 0,0 coordinates on a copy.
     */
    public void updateLastTripWithVias(ViaPoint origin, ViaPoint destination, List<ViaPoint> vias) {
        ViaPoint start = origin;

        if (start == null)
            start = new ViaPoint(GlobalDataManager.getInstance().getCurrentOdv().copy());

        if (start.getPoint().getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
            start = start.copy();
            start.getPoint().setCoords(0.0D, 0.0D);
        }

        // create a new connection from this trip
        Connection conn = new Connection(start, destination);

        if (vias != null) {
            // add the vias to the connection
            conn.getVias().addAll(vias);
        }

        profileHelper.insertOrUpdateLastTrip(conn);

        removeLastTripFromCache(conn);
        lastTrips.add(0, conn);
        profileHelper.removeExcessiveLastTrips(MAX_LAST_TRIPS);
    }

    /**
     * Saves the lines from which the user has decided to receive notifications and the notification status: active or not.
     *
     * @param notificationLines
     */
    public synchronized void updateNotificationLines(HashMap<Line, Boolean> notificationLines) {
        // The whole stored map is replaced, not merged. Keys are service ids built as net + ":" +
        // branch + id with no separator between branch and id. For example, net "abc", branch "1"
        // and id "23" give "abc:123". The flag is set only after the commit.
        SharedPreferences sharedpreferences = this.getAppPreferences();
        HashMap<String,Boolean> mapToSave = new HashMap<String,Boolean>();
        String serviceId;
        for(Line ln : notificationLines.keySet()){
            serviceId = ln.getNet() + ":" + ln.getBranch() + ln.getId();
            mapToSave.put(serviceId, notificationLines.get(ln));
        }
        Type type = new TypeToken<HashMap<String,Boolean>>(){}.getType();
        Gson gson = new Gson();
        String serializedHashMap = gson.toJson(mapToSave, type);
        sharedpreferences.edit().putString(NOTIFICATION_LINE_LIST_PREFERENCE_KEY, serializedHashMap).commit();
        this.monitoredLinesSynchIsCompleted = true;
    }

    /**
     * Gets notification lines or null if not defined
     */
    public HashMap<Line,Boolean> getNotificationLines() {
        // Returns null when nothing is stored or the global line list is empty. Otherwise every
        // non-null known line gets its stored flag, or false if none is stored. Stored ids that
        // match no current line are not included.
        HashMap<Line,Boolean> notificationLinesList = null;
        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String,Boolean>>(){}.getType();
        String arrayListString = this.getAppPreferences().getString(NOTIFICATION_LINE_LIST_PREFERENCE_KEY, "");
        if (!"".equals(arrayListString)) {
            HashMap<String,Boolean> listFromSerial = gson.fromJson(arrayListString, type);
            ArrayList<Line> lines = new ArrayList<>(GlobalDataManager.getInstance().getLines());
            if (lines != null && lines.size() != 0) {
                notificationLinesList = new HashMap<>();
                String serviceId;
                for (Line ln : lines) {
                    if (ln != null) {
                        serviceId = ln.getNet() + ":" + ln.getBranch() + ln.getId();
                        if(listFromSerial.get(serviceId) != null) {
                            notificationLinesList.put(ln, listFromSerial.get(serviceId));
                        }
                        else{
                            notificationLinesList.put(ln,false);
                        }
                    }
                }
            }
        }
        return notificationLinesList;
    }


    //Gets favorite lines or null if not defined
    public ArrayList<Line> getFavoriteLines() {

            // Returns null when nothing is stored. A stored "[]" returns an empty list instead.
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<Line>>(){}.getType();
            String arrayListString = this.getAppPreferences().getString(FAVORITE_LINE_LIST_PREFERENCE_KEY,"");
            if("".equals(arrayListString)){
                return null;
            }
            return gson.fromJson(arrayListString, type);
    }

    /**
     *
     * Saves the favorite lines' list
     *
     * @param lines
     */
    public void saveFavoriteLines(ArrayList<Line> lines){
            // Overwrites the whole stored list with the given one.
            SharedPreferences sharedpreferences = this.getAppPreferences();
            Type type = new TypeToken<ArrayList<Line>>(){}.getType();
            Gson gson = new Gson();
            String arrayListString = gson.toJson(lines,type);
            sharedpreferences.edit().putString(FAVORITE_LINE_LIST_PREFERENCE_KEY, arrayListString).commit();
    }

    //Adds or removes the lines from which the user has decided to receive notifications on hermes.
    synchronized public void updateCompanionNotificationLines(ArrayList<Line> addedLines, boolean addedToPrevious) {
        // With addedToPrevious true, the lines are appended to the stored list as given, without
        // looking for ones already present. Otherwise each given line removes the first stored
        // line whose service id matches, ignoring case. Matches are collected first and removed
        // together after the scan. Either way the whole list is saved back.
        ArrayList<Line> mListOfLines = getCompanionNotificationLines();
        ArrayList<Line> listOfLinesToRemove = new ArrayList<>();
        if (addedToPrevious) {
            mListOfLines.addAll(addedLines);
            saveCompanionNotificationLines(mListOfLines);
        } else {
            //Per ogni linea in addedLines mi ricerco la linea corrispondente tra quelle precedentemente notificate e la rimuovo
            for (int i = 0; i < addedLines.size(); ++i) {
                Line addedLine = addedLines.get(i);
                String newLineServiceId = addedLine.getNet() + ":" + addedLine.getBranch() + addedLine.getId();
                for (int j = 0; j < mListOfLines.size(); ++j) {
                    Line favLine = mListOfLines.get(j);
                    String serviceId = favLine.getNet() + ":" + favLine.getBranch() + favLine.getId();
                    if (newLineServiceId.equalsIgnoreCase(serviceId)) {
                        listOfLinesToRemove.add(favLine);
                        break;
                    }
                }
            }
            mListOfLines.removeAll(listOfLinesToRemove);
            saveCompanionNotificationLines(mListOfLines);
        }

    }

    public void deleteCompanionNotificationLines(){
        SharedPreferences sharedpreferences = this.getAppPreferences();
        // After removal, getCompanionNotificationLines returns an empty list.
        if(sharedpreferences.contains(COMPANION_NOTIFICATION_LINE_LIST_PREFERENCE_KEY)){
            sharedpreferences.edit().remove(COMPANION_NOTIFICATION_LINE_LIST_PREFERENCE_KEY).commit();
        }
    }

    /**
     * Save the list into the preferences
     */
    private void saveCompanionNotificationLines(ArrayList<Line> mListOfLines) {
        // The list is serialized as a JSON array and committed synchronously, replacing the
        // previous one.
        SharedPreferences sharedpreferences = this.getAppPreferences();
        Type type = new TypeToken<ArrayList<Line>>() {
        }.getType();
        Gson gson = new Gson();
        String arrayListString = gson.toJson(mListOfLines, type);
        sharedpreferences.edit().putString(COMPANION_NOTIFICATION_LINE_LIST_PREFERENCE_KEY, arrayListString).commit();
    }

    /** Gets companion notification lines or an empty list if not defined
     */
    @NonNull
    public ArrayList<Line> getCompanionNotificationLines() {
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<Line>>(){}.getType();
        String arrayListString = this.getAppPreferences().getString(COMPANION_NOTIFICATION_LINE_LIST_PREFERENCE_KEY,"");
        // A missing key gives a new empty list, which lets updateCompanionNotificationLines append
        // to it directly.
        return "".equals(arrayListString) ? new ArrayList<Line>() : gson.fromJson(arrayListString, type);
    }

    /**
     * Replaces the whole stored stop list, and is synchronized like the other notification
     * writers.
     */
    public synchronized void updateNotificationStops(ArrayList<Odv> notificationStops) {
        SharedPreferences sharedpreferences = this.getAppPreferences();
        Type type = new TypeToken<ArrayList<Odv>>() {
        }.getType();
        Gson gson = new Gson();
        String arrayListString = gson.toJson(notificationStops, type);
        sharedpreferences.edit().putString(NOTIFICATION_STOP_LIST_PREFERENCE_KEY, arrayListString).commit();
    }

    /**
     * Gets notification stops or null if not defined
     */
    public ArrayList<Odv> getNotificationStops() {

        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<Odv>>() {
        }.getType();
        // Returns null when nothing is stored, unlike getCompanionNotificationLines, which returns
        // an empty list.
        String arrayListString = this.getAppPreferences().getString(NOTIFICATION_STOP_LIST_PREFERENCE_KEY, "");
        if ("".equals(arrayListString)) {
            return null;
        }
        return gson.fromJson(arrayListString, type);
    }

    /**
     * Compares the working copy with defaults and returns only the differing keys as strings.
     * Booleans stringify to "true" or "false" and ints to digits, which is why several checks
     * accept "0" or "false". Keys not handled below are left to AppConfig's custom-option update,
     * which may add more.
     */
    public HashMap<String, String> getChangedParameters() {
        HashMap<String, String> groups = new HashMap<>();
        Map<String, Object> prefs = (Map<String, Object>) currentEfaPrefs.getAll();
        Iterator<String> iter = prefs.keySet().iterator();

        ArrayList<String> defaultExcludedMots = new ArrayList<>();
        if (AppConfig.getInstance().Mot_DefaultExcluded != null)
            defaultExcludedMots = new ArrayList<>(Arrays.asList(AppConfig.getInstance().Mot_DefaultExcluded.split(",")));

        // A default-excluded mode whose key is missing from the working copy is reported as "0",
        // meaning it is switched on. For example, Mot_DefaultExcluded "7" with no exclMOT_7 gives
        // exclMOT_7=0.
        for (String motIndex : defaultExcludedMots) {
            String key = "exclMOT_" + motIndex;
            if (!prefs.containsKey(key)) {
                groups.put(key, "0");
            }
        }

        while (iter.hasNext()) {
            String key = iter.next();
            String val = prefs.get(key).toString();

            if (AppConfig.getInstance().Settings_ChangedSettingsToIgnore.contains(key))
                continue;

            // A mode exclusion is reported only when its value is not "0" and its index (the part
            // after "exclMOT_") is not in the default list. So exclMOT_3=1 is reported, while
            // exclMOT_7=1 is not when 7 is excluded by default.
            if (key.startsWith("exclMOT_")) {
                if (!val.equals("0") && !defaultExcludedMots.contains(key.split("_")[1]))
                    groups.put(key, val);
            } else if (key.equals("changeSpeed")) {
                if (!val.equals("normal")) {
                    groups.put(key, val);
                }
            } else if (key.equals("trITMOTvalue100")) {
                if (!val.equals("" + AppConfig.getInstance().Settings_DefaultMaxWalkTime)) {
                    groups.put(key, val);
                }
            } else if (key.equals("trITMOTvalue101")) {
                if (!val.equals("" + AppConfig.getInstance().Settings_DefaultMaxCycleTime)) {
                    groups.put(key, val);
                }
            } else if (key.equals("maxChanges")) {
                // The default for maxChanges is the fixed string "5", not a config value.
                if (!val.equals("5")) {
                    groups.put(key, val);
                }
            } else if (key.equals("routeType")) {
                if (!val.equals(AppConfig.getInstance().Settings_DefaultRouteType)) {
                    groups.put(key, val);
                }
            } else if (key.equals("lineRestriction")) {
                if (!val.equals("" + AppConfig.getInstance().Settings_DefaultLineRestriction)) {
                    groups.put(key, val);
                }
            } else if (key.equals("bikeTakeAlong")) {
                if (!(val.equals("0") || val.equals("false"))) {
                    groups.put(key, val);
                }
            } else if (key.equals("cycleType")) {
                if (!val.equals("" + AppConfig.getInstance().Settings_DefaultCycleType)) {
                    groups.put(key, val);
                }
            } else if (key.equals("noSolidStairs")) {
                if (!(val.equals("0") || val.equals("false"))) {
                    groups.put(key, val);
                }
            } else if (key.equals("noEscalators")) {
                if (!(val.equals("0") || val.equals("false"))) {
                    groups.put(key, val);
                }
            } else if (key.equals("noElevators")) {
                if (!(val.equals("0") || val.equals("false"))) {
                    groups.put(key, val);
                }
            } else if (key.equals("wheelchair") || key.equals("wheelchairImp")) {
                if (!(val.equals("0") || val.equals("false"))) {
                    groups.put(key, val);
                }
            } else if (key.equals("useRealtime")) {
                boolean defaultValue = AppConfig.getInstance().Settings_DefaultUseRealtime;
                // The default realtime flag is turned into "1" or "0" before comparing.
                if (!val.equals(defaultValue?"1":"0")) {
                    groups.put(key, val);
                }
            } else if (key.equals("useProxFootSearch")) {
                // The boolean default is stringified to "true" or "false" to match the stored
                // boolean.
                if (!val.equals(""+AppConfig.getInstance().Settings_DefaultUseProxFootSearch)) {
                    groups.put(key, val);
                }
            }
        }

        AppConfig.getInstance().updateChangedSettingsForCustomMOTOptions(prefs, groups);
        return groups;
    }

    public String getChangedSettingsText() {
        String text = "";

        // Gets the changes from the shared instance and the labels from this object's context,
        // which must be non-null whenever a label is needed.
        HashMap<String, String> changedParameters = ProfileManager.getInstance().getChangedParameters();
        String customChangedSettingsText = AppConfig.getInstance().getCustomChangedSettingsText();

        // The label prefix is added when either built-in or custom changes exist.
        if (changedParameters.size() > 0 || customChangedSettingsText.length() > 0) {
            text = context.getString(R.string.changed_settings_label) + " ";
        }

        if (changedParameters.size() > 0) {

            ArrayList<String> excludedGroups = new ArrayList<>();

            // Scans mode indexes 0 to 198. For each reported exclMOT_i that has non-empty entries
            // under both I18n keys, it appends the group text (looked up again through I18n) when
            // the value is "0", or the mode text otherwise. excludedGroups stops the same mode
            // text from appearing twice when several indexes share it.
            for (int i = 0; i < 199; i++) {
                String key = I18n.get("Settings_exclMOT_" + i);
                String groupKey = I18n.get("Settings_exclMOT_active_" + i);
                if (changedParameters.containsKey("exclMOT_" + i) && !excludedGroups.contains(key) && !"".equals(key) && !"".equals(groupKey)) {
                    if (changedParameters.get("exclMOT_" + i).equals("0")) {
                        text += I18n.get(groupKey) + ", ";
                    } else {
                        text += key + ", ";
                    }
                    excludedGroups.add(key);
                }
            }

            if (changedParameters.containsKey("wheelchair") || changedParameters.containsKey("wheelchairImp")) {
                text += context.getString(R.string.restriction_need_wheelchair_access) + ", ";
            }
            if (changedParameters.containsKey("noSolidStairs")) {
                text += context.getString(R.string.restriction_no_solid_stairs) + ", ";
            }
            if (changedParameters.containsKey("noEscalators")) {
                text += context.getString(R.string.restriction_no_escalators) + ", ";
            }
            if (changedParameters.containsKey("noElevators")) {
                text += context.getString(R.string.restriction_no_elevators) + ", ";
            }
            text += AppConfig.getInstance().textForChangedCustomMOTOptions(changedParameters);

            // Only cycle types 100, 101 and 102 add text. Any other reported value adds nothing.
            if (changedParameters.containsKey("cycleType")) {
                String cycleType = changedParameters.get("cycleType");
                if (cycleType.equals("100")) {
                    text += context.getString(R.string.cycle_type_100) + ", ";
                } else if (cycleType.equals("101")) {
                    text += context.getString(R.string.cycle_type_101) + ", ";
                } else if (cycleType.equals("102")) {
                    text += context.getString(R.string.cycle_type_102) + ", ";
                }
            }
            if (changedParameters.containsKey("bikeTakeAlong")) {
                text += context.getString(R.string.bike_take_along) + ", ";
            }
            if (changedParameters.containsKey("lineRestriction")) {
                String lineRestriction = changedParameters.get("lineRestriction");

                // Values 400 to 403 have fixed strings. Any other value is used as an I18n key.
                if (lineRestriction.equals("400")) {
                    text += context.getString(R.string.all_lines) + ", ";
                } else if (lineRestriction.equals("401")) {
                    text += context.getString(R.string.all_lines_without_ice) + ", ";
                } else if (lineRestriction.equals("402")) {
                    text += context.getString(R.string.traffic_without_extra_fares) + ", ";
                } else if (lineRestriction.equals("403")) {
                    text += context.getString(R.string.local_traffic_only) + ", ";
                } else {
                    text += I18n.get(lineRestriction) + ", ";
                }
            }
            if (changedParameters.containsKey("routeType")) {
                String routeType = changedParameters.get("routeType");

                // Only the four route types listed add text. Other values add nothing.
                if (routeType.equals("LEASTTIME")) {
                    text += context.getString(R.string.least_time) + ", ";
                } else if (routeType.equals("LEASTINTERCHANGE")) {
                    text += context.getString(R.string.least_interchange) + ", ";
                } else if (routeType.equals("LEASTWALKING")) {
                    text += context.getString(R.string.least_walking) + ", ";
                } else if (routeType.equals("LEASTCOST")) {
                    text += context.getString(R.string.least_cost) + ", ";
                }
            }

            if (changedParameters.containsKey("trITMOTvalue101")) {
                String maxCycleTime = changedParameters.get("trITMOTvalue101");
                text += context.getString(R.string.cycle_time_title) + " " + maxCycleTime + ", ";
            }

            if (changedParameters.containsKey("trITMOTvalue100")) {
                String maxWalkTime = changedParameters.get("trITMOTvalue100");
                text += context.getString(R.string.walk_time_title) + ": " + maxWalkTime + " " + context.getString(R.string.minutes_abbreviation) + ", ";
            }
            if (changedParameters.containsKey("maxChanges")) {
                String maxChanges = changedParameters.get("maxChanges");
                text += context.getString(R.string.max_change_settings_label) + " " + maxChanges + ", ";
            }
            if (changedParameters.containsKey("changeSpeed")) {
                text +=  context.getString(R.string.walk_speed_title) + " ";
                String changeSpeed = changedParameters.get("changeSpeed");
                if (changeSpeed.equals("slow")) {
                    text += context.getString(R.string.slow) + ", ";
                } else if (changeSpeed.equals("normal")) {
                    text += context.getString(R.string.normal) + ", ";
                } else if (changeSpeed.equals("fast")) {
                    text += context.getString(R.string.fast) + ", ";
                }
            }
            // With a default of true, any reported value means the search was switched off. With a
            // default of false, only "true" adds the "with" summary.
            if (AppConfig.getInstance().Settings_DefaultUseProxFootSearch) { //Nel caso in cui è di default true
                if (changedParameters.containsKey("useProxFootSearch")) {
                    text += context.getString(R.string.no_useProxFootSearch_summary) + ", ";
                }
            } else {
                if ("true".equalsIgnoreCase(changedParameters.get("useProxFootSearch"))) { //Nel caso in cui è di default false
                    text += context.getString(R.string.with_useProxFootSearch_summary) + ", ";
                }
            }

            if (changedParameters.containsKey("useRealtime")) {
                if (changedParameters.get("useRealtime").equals("1")) {
                    text += I18n.get("ChangedSettings.WithRealtime") + ", ";
                } else {
                    text += I18n.get("ChangedSettings.WithoutRealtime") + ", ";
                }
            }

            // remove trailing ", ", if necessary
            if (text.length() > 0 && text.endsWith(", ")) {
                text = text.substring(0, text.length() - 2);
            }
        }

        // A separator is added only when both parts exist. With custom text alone, the result is
        // the label followed by that text.
        if (changedParameters.size() > 0 && !customChangedSettingsText.isEmpty()) {
            text += ", ";
        }
        text += customChangedSettingsText;

        return text;
    }

    /**
     * Same format as getTripParameterString. Unlike addDepartureParameter, it keeps
     * useProxFootSearch and sends related-MOT keys under their own names, ending with a trailing
     * "&".
     */
    public String getDepartureParameterString() {
        String params = "";
        params += "itOptionsActive=1&";
        params += "ptOptionsActive=1&";
        params += "imparedOptionsActive=1&";
        params += "excludedMeans=checkbox&";
        Map<String, ?> prefs = currentEfaPrefs.getAll();
        Iterator<String> iter = prefs.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            String val = prefs.get(key).toString();
            params += key + "=" + val + "&";
        }

       return params;
   }
}
