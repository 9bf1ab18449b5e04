/*
 * Supplies this deployment's settings by assigning inherited config fields in the constructor; the
 * activity installs the object through AppConfig.init. Two EfaConfig entries, keyed CycleOnly and
 * CycleOnPT, hold the request parameters that the activity looks up by trip tag. The other
 * assignments set map, POI, sharing, feedback and settings options. getCustomChangedSettingsText
 * lists the stored cycle-speed and route-type preferences whose option position differs from the
 * default index.
 */
package com.ixvatro.NVBWCyclePlanner;

import android.graphics.RectF;

import com.ixvatro.MDVCyclePlanner.CyclePlannerConfig;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.vehiclesharing.IVehicleSharingManager;
import com.ixvatro.common.vehiclesharing.mobisys.MobisysVehicleSharingManager;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NVBWCyclePlannerConfig extends CyclePlannerConfig
{
    /**
     * super() runs first, so every assignment below overrides or extends what the parent config
     * set.
     */
    protected NVBWCyclePlannerConfig() {
        super();

        {
            AppConfig.EfaConfig efaConfigCycleOnly = new AppConfig.EfaConfig();
            efaConfigCycleOnly.Label = "Efa.CycleOnlyLabel";
            efaConfigCycleOnly.XMLEncoding = "ISO_8859_1";

            //onlyCycleMacro=true for cycle only trip requests, origin/destination means of transport 107
            efaConfigCycleOnly.TripRequest_AdditionalParameters = "onlyCycleMacro=true&mot_origin=107&mot_destination=107";

            //rrpMacro=sf for stop finder request
            efaConfigCycleOnly.StopFinderRequest_AdditionalParameters = "rrpMacro=sf";

            efaConfigCycleOnly.BaseUrl = "http://www1.bike-portal.example/bikeUltra";

            efaConfigCycleOnly.URLEncoding = "ISO_8859_1";

            efaConfigCycleOnly.TripRequestCommandElevationProfile_AdditionalParameters = "purpose=CJP.Mobile.Android.Detail";

            efaConfigCycleOnly.RequiresSession = true;

            // System.getProperty returns the given default unless an outdooractive.baseUrl system
            // property is set.
            efaConfigCycleOnly.OutdoorActive_BaseUrl = System.getProperty("outdooractive.baseUrl", "http://203.0.113.10:8081/RRP/rrp");

            // This key must equal the CycleOnly tag in initTripCategories, because trip tags are
            // used to look up configs.
            EfaConfigs.put("CycleOnly", efaConfigCycleOnly);
        }

        {
            // The variable name is reused, but this is a separate object for CycleOnPT. Unlike the
            // CycleOnly entry, it also sets ElevationRequest_BaseUrl.
            AppConfig.EfaConfig efaConfigCycleOnly = new AppConfig.EfaConfig();
            efaConfigCycleOnly.Label = "Efa.CycleOnPtLabel";
            efaConfigCycleOnly.XMLEncoding = "ISO_8859_1";

            //cycleOnPTMacro=true for cycle and public transport trip requests, origin/destination means of transport 102
            efaConfigCycleOnly.TripRequest_AdditionalParameters = "cycleOnPTMacro=true&mot_origin=102&mot_destination=102";

            //rrpMacro=sf for stop finder request
            efaConfigCycleOnly.StopFinderRequest_AdditionalParameters = "rrpMacro=sf";

            efaConfigCycleOnly.BaseUrl = "https://www.routing-portal.example/rrp_android";

            efaConfigCycleOnly.URLEncoding = "ISO_8859_1";

            efaConfigCycleOnly.ElevationRequest_BaseUrl = "https://www.bike-portal.example/@@promo-bike_route_elevation_profile.xml?pathId=";

            efaConfigCycleOnly.TripRequestCommandElevationProfile_AdditionalParameters = "purpose=CJP.Mobile.Android.Detail";

            efaConfigCycleOnly.RequiresSession = true;

            efaConfigCycleOnly.OutdoorActive_BaseUrl = System.getProperty("outdooractive.baseUrl", "http://203.0.113.10:8081/RRP/rrp");

            // The key must match the CycleOnPT tag and the active request key chosen in onCreate.
            EfaConfigs.put("CycleOnPT", efaConfigCycleOnly);
        }

        AllTrips_EnableOutdoorActive = true;

        AllTrips_DistanceValues = new int[] {0, 1, 2, 5, 10, 15, 20, 25, 30, 40, 50, 75, 200, -1 };
        AllTrips_RiseValues = new int[] {0, 50, 100, 200, 300, 400, 500, 750, 1000, 1500, 2000, -1 };

        CyclePlanner_MultipleShareProviders = true;

        Speedometer_Enabled = true;

        CyclePaths_ChangelogUrl = "https://www.bike-portal.example/@@promo-bike_routes.xml";
        CyclePaths_BaseUrl = "https://www.bike-portal.example/@@promo-bike_route.json?pathId=";
        CyclePaths_ImagesBaseUrl = "";
        CyclePaths_ThumbnailsBaseUrl = "";

        CyclePath_PersistentZoomLevels = new int[]{5, 6, 7, 8, 9, 10, 11, 12, 13};

        Departures_ShowPlatform = true;

        Disruptions_ShowReferenceLinks = true;
        Disruptions_HideNotificationIcon = true;

        ElevationProfile_Enabled = true;

        Feedback_SupportEmail = "feedback@bike-portal.example";
        Feedback_SupportEmail_Header = "Radroutenplaner BW - Feedback";

        {
            GPXImport_AcceptedBounds = new RectF();
            GPXImport_AcceptedBounds.left = 42.7f;
            GPXImport_AcceptedBounds.right = 50.0f;
            GPXImport_AcceptedBounds.top = 11.0f;
            GPXImport_AcceptedBounds.bottom = 6.9f;
        }

        HERMES_Support_Enabled = true;

        String poiClasses = "36:37:38:39:40:41:42:43:44:45:46:47:48:49:50:51:52:53:54::56:57:58:59:60:61:62:63:64:65:66:67:68:69:70:71:72:78:79:80:81:82:83:84:85:88:IT_LOS:PARKING_OBJECTS:IT_DISRUPTIONS";
        // The five appended tokens are the ones initMapLayers adds as drawing classes and that the
        // activity's menu handler searches for.
        Map_Surroundings_POIDrawClasses = poiClasses + ":CALL_A_BIKE:BED_AND_BIKE:MOVELO:OFFICAL_CYCLE_ROUTES:STATE_CYCLE_ROUTES";

        Map_Surroundings_MinZoomlevel = 11;
        Map_Surroundings_POI_MinZoomlevel = 13;
        Map_VehicleSharing_MinZoomlevel = 11;
        // A new map replaces any providers set by the parent, so only this one provider type is
        // registered.
        VehicleSharingProviders = new HashMap<String, Class<? extends IVehicleSharingManager>>();
        VehicleSharingProviders.put(MobisysVehicleSharingManager.TYPE, MobisysVehicleSharingManager.class);

        Map_InitZoomlevel = 5;
        Map_InitX = 1022224;
        Map_InitY = 5761562;

        Map_Copyright = "\u00a9 PTV AG / HERE";
        Map_DefaultZoomlevelInterchange = 14;

        Map_Layer1_ConfigFile = "https://www.routing-portal.example/tiles/mdvMapSettings_RRP_App.js";
        Map_Layer1_BaseUrl = "https://www.routing-portal.example/tiles/osm/";

        Map_Top_Layer1_ConfigFile = "https://www.routing-portal.example/tiles/mdvMapSettings_TOP_MRCV.js";
        Map_Top_Layer1_BaseUrl = "https://www.routing-portal.example/tiles/top/";

        Map_Name = "MRCV";
        Map_MapTypes = "map,top";

        Map_TooltipShowDeleteAssignedStops = true;

        Map_ModalTooltip = true;


        MessageOfTheDay_URL = "https://www.motd-host.example/app_message_of_the_day/rrp-android.html";

        TripEvents_ShowPlatform = true;

        TripCalculation_TripOverviewMotCharacterNum = 10;

        TripCalculation_ViaEnabled = true;

        OdvSuggest_SortedBy = "ADDRESSES_FIRST";

        TripCalculation_NumberOfTrips = -1;

        // These lists are appended to, not replaced. Their add order sets the indices that
        // getCustomChangedSettingsText compares with the default indices.
        Settings_DriveSpeedOptions.add("namoregMobileCarSpeedSlowMacro");
        Settings_DriveSpeedOptions.add("namoregMobileCarSpeedNormalMacro");
        Settings_DriveSpeedOptions.add("namoregMobileCarSpeedFastMacro");

        Settings_CycleSpeedOptions.add("NVBWCyclePlannerCycleSpeedSlowMacro");
        Settings_CycleSpeedOptions.add("NVBWCyclePlannerCycleSpeedNormalMacro");
        Settings_CycleSpeedOptions.add("NVBWCyclePlannerCycleSpeedFastMacro");

        Settings_WalkSpeedOptions.add("namoregMobileWalkSpeedSlowMacro");
        Settings_WalkSpeedOptions.add("namoregMobileWalkSpeedNormalMacro");
        Settings_WalkSpeedOptions.add("namoregMobileWalkSpeedFastMacro");

        Settings_RouteTypeOptions.add("cycleOptComfortableMacro");
        Settings_RouteTypeOptions.add("cycleOptFastMacro");
        Settings_RouteTypeOptions.add("cycleOptRecommendedMacro");

        Altitude_Geoid_Seperator = 48.98;

        Odv_DontUseGlobalID = true;

        OutdoorActive_API_KEY = "YOUR_OUTDOORACTIVE_API_KEY";
        OutdoorActive_Tracking_Url_Pattern = "http://www.outdooractive.com/api/project/your-project-id/tracking/<CONTEXT>?ids=<IDS>&key=<KEY>";
    }

    /**
     * Walks every key in the current request preferences. A key is reported only if it is a
     * cycle-speed or route-type option whose list position differs from the matching default
     * index. Only the key's presence counts, not its stored value. For example, if
     * CycleSpeed_DefaultSelectedIndex is 1, a stored NVBWCyclePlannerCycleSpeedFastMacro (index 2)
     * adds its I18n text. Entries appear in the map's iteration order, and the result is empty
     * when nothing matches.
     */
    @Override
    public String getCustomChangedSettingsText() {
        String ret = "";

        Map<String, ?> sharedPrefs = ProfileManager.getInstance().getCurrentEfaPrefs().getAll();
        Iterator<String> it = sharedPrefs.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();

            if (Settings_CycleSpeedOptions.contains(key)) {
                if (Settings_CycleSpeedOptions.indexOf(key) != CycleSpeed_DefaultSelectedIndex) {
                    // The ", " separator is added only once the result already holds an entry.
                    ret += (ret.length() > 0 ? ", " : "") + I18n.get(key);
                }
            }

            if (Settings_RouteTypeOptions.contains(key)) {
                if (Settings_RouteTypeOptions.indexOf(key) != RouteType_DefaultSelectedIndex) {
                    ret += (ret.length() > 0 ? ", " : "") + I18n.get(key);
                }
            }
        }

        return ret;
    }
}
