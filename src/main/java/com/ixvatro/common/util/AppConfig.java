/*
 * Holds the app-wide settings as public mutable fields with defaults, grouped by name prefix, plus
 * nested types for EFA backend endpoints, ticketing networks and trip request pools. One instance
 * is installed through init. From then on getInstance returns it; before that, getInstance throws.
 * init copies selected values into static fields of Odv, Route and HttpRequest and stores
 * basic-auth credentials through GlobalDataManager, taking them from the EfaConfigs entry whose
 * key ProfileManager reports as active. loadRemoteConfig sends a RemoteConfigRequest with this
 * object as its listener, and onResponseReceived merges the fetched configuration into the
 * installed instance. Values copied into statics by init stay as they were until reload runs init
 * again.
 */
package com.ixvatro.common.util;

import android.graphics.Color;
import android.util.Xml;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.MdvMap;
import com.ixvatro.common.map.filter.MapFilter;
import com.ixvatro.common.map.layer.customizer.VehicleLocationLayerCustomizer;
import com.ixvatro.common.map.tooltip.TooltipFactory;
import com.ixvatro.common.ui.CustomLineIconInformation;
import com.ixvatro.common.ui.views.tripevent.TripDetailCustomizer;
import com.ixvatro.common.ui.views.tripevent.TripEventTimeView;
import com.ixvatro.common.util.config.RemoteConfigRequest;
import com.ixvatro.common.vehiclesharing.IVehicleSharingManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.MotFilter;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.VehicleSharingProvider;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.departure.DepartureHeaderViewCustomiser;
import com.ixvatro.efa.ui.views.departure.DepartureViewCustomizer;
import com.ixvatro.efa.ui.views.ticket.TicketingCustomizer;
import com.ixvatro.efa.ui.views.trip.TripCustomizer;
import com.ixvatro.efa.ui.views.trip.TripEventViewCustomizer;
import com.ixvatro.efa.ui.views.trip.TripViewCustomizer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Implements IHttpListener so it can receive the remote-config response itself. The nested types
 * are inner (non-static) classes, so each of their instances holds a reference to an enclosing
 * AppConfig and must be created from one, as in config.new EfaConfig(). Serializing such an
 * instance therefore serializes that AppConfig as well.
 */
public class AppConfig implements IHttpListener, Serializable {

    /**
     * Describes one traffic network for the HandyTicket backend. The two constructors fill
     * different subsets of fields. Any field a constructor does not set keeps its Java default:
     * null for the strings and 0 for iconResId.
     */
    public class HandyTicketDETrafficNetworkConfig implements Serializable {

        public String name;
        public String kvpId;
        public int iconResId;
        public String supportEmail;
        public String agbUrl;
        public String version;
        public String pv, appId, systemName;


        /**
         * Sets version to the fixed literal "3.0.2". With this form pv, appId and systemName
         * remain null.
         */
        public HandyTicketDETrafficNetworkConfig(String name, String kvpId, int iconResId, String supportEmail, String agbUrl) {
            this.name = name;
            this.kvpId = kvpId;
            this.iconResId = iconResId;
            this.supportEmail = supportEmail;
            this.agbUrl = agbUrl;
            this.version = "3.0.2";
        }

        /**
         * This form leaves iconResId at 0 and supportEmail, agbUrl and version at null, so code
         * that reads version gets null for networks built this way.
         */
        public HandyTicketDETrafficNetworkConfig(String name, String kvpId, String pv, String appId, String systemName) {
            this.name = name;
            this.kvpId = kvpId;
            this.pv = pv;
            this.appId = appId;
            this.systemName = systemName;
        }
    }

    public boolean Ticket_OrderNonPurchasableTicketsToBottom = false;

    /**
     * Has no initializer, so it is null until a subclass or other code assigns an array.
     */
    public Class[] AddInfoFilter_AdditionalFilterClasses;

    /**
     * ConfirmExitDialog to show a confirm dialog on back press or not when the actionbar is not visible
     */
    public boolean ConfirmExitDialog = true;
    public boolean Speedometer_Enabled = true;
    public boolean DepartureRequest_UseTwoStepDepartures = true;

    public boolean Actionbar_EnableTitle = false;
    public boolean Actionbar_SupportsElevationProfile = false;
    /**
     * Removes the Back button from the actionbar when the routing panel is visible on portrait mode.
     */
    public boolean Actionbar_SupportBackToRoutingPanelButton = true;

    /**
     * Adds the Map button to the actionbar when the routing panel is visible on portrait mode.
     * The Map button should switch to the Map that is/was previously used between the router and
     * the disruption info screen, if possible.
     */
    public boolean Actionbar_SupportMapButtonOnRoutingPanel = false;
    public boolean Actionbar_ShowAdditionalScreenTitle = true;
    /**
     * Starts as an empty, modifiable ArrayList, so entries can be added directly without a null
     * check.
     */
    public List<Integer> AddInfoFilter_MotFilters = new ArrayList<Integer>();
    public boolean AugmentedReality_Enabled = false;
    public String AugmentedReality_CoordRequestAdditionalParameters = null;
    public String[] AugmentedReality_POICategoryDrawClasses = null;
    public String[] AugmentedReality_POICategoryLabel = new String[]{};
    public int[] AugmentedReality_StopRadiusArray = new int[]{500, 1000, 2000, 2500};
    /**
     * Null by default, so code must check for null before reading it, unlike the maps that start
     * empty.
     */
    public HashMap<String, String[]> AdditionalScreens = null;
    public String App_UnitOfLength = "m";
    public boolean AddInfoRequest_ForceUsingCodeAsMOT = false;
    public boolean AddInfoRequest_UseCurrentDatePublicatedFilter = true;
    public boolean AddInfoRequest_UseCurrentDateValidFilter = false;
    public boolean AddInfoRequest_UseSeparateValidIntervalFilter = false;
    public double Altitude_Geoid_Seperator = 0;
    public String AVM_Hostname = null;
    /**
     * -1 is the default both here and for AVM_Port below, while AVM_Hostname above stays null
     * until configured.
     */
    public int AVM_LocationUpdateInterval = -1;
    public int AVM_Port = -1;
    public boolean AVM_UseConnectionInfoResponseMessage = true;
    public boolean AutoCompleteTextView_ClearButton_Visible_OnFocus = false;
    public String BannerRequest_BaseUrl = null;
    public String BookingOnDemand_Profile_BaseUrl;
    /**
     * Read by getCombinedMot. Each inner list is a group, and element 0 is the code returned for
     * every member of that group. Null, the default, turns merging off. An empty inner list never
     * matches, so get(0) is never called on it.
     */
    public ArrayList<ArrayList<Integer>> CombineMots = null;
    /**
     * Holds a fully qualified class name as a plain string, so configuration can swap in another
     * handler by name.
     */
    public String CoordRequest_ResponseHandler = "com.ixvatro.efa.http.coord.CoordResponseHandler";
    public boolean CyclePlanner_MultipleShareProviders = false;
    public boolean CustomDialog_ShowTitleIcons = false;
    public int[] CyclePath_PersistentZoomLevels = null;
    public String CyclePaths_BaseUrl = null;
    public String CyclePaths_ChangelogUrl = null;
    public String CyclePaths_ElevationProfileImagesBaseUrl = null;
    public String CyclePaths_ElevationProfileYAxisURL = null;
    /**
     * Holds the base URL of all images required for the display of Cycle Paths
     */
    public String CyclePaths_ImagesBaseUrl = null;
    public String CyclePaths_ThumbnailsBaseUrl = null;
    public boolean CyclePaths_TreatZeroUpwardsMetersAsMaxElevation = false;
    public boolean CyclePathsActivity_HasDetailsPage = true;
    /**
     * Starts empty and modifiable, so subclasses can append icon entries in their constructors.
     */
    public ArrayList<CustomLineIconInformation> CustomLineIcons = new ArrayList<CustomLineIconInformation>();
    public int Settings_DefaultMaxWalkTime = 10;
    public String Settings_DefaultRouteType = "LEASTTIME";
    public boolean DateTime_AlwaysShowHours = false;
    public boolean DateTime_AddLeadingZeroesToMinute = true;
    public boolean DepartureRequest_ForceUsingTypeAsMOT = false;
    /**
     * Empty by default rather than null, so lookups such as contains work without a null check.
     */
    public List<String> DepartureRequest_IgnoreTwoStepDeparturesForTypes = new ArrayList<String>();
    public boolean Departures_AlwaysShowDeparturePointOnMap = true;
    public String Departures_DisplayType = "Standard";
    public boolean Departures_ForceSortingAfterRealTime = false;
    public boolean Departures_UseWordWrap = true;
    public boolean Departures_HideRelativeTimes = false;
    public boolean Departures_HowDoIGetThere_UseCoords = false;
    public boolean Departures_RemoveDeparturesWithNegativeTimes = false;
    public String[] Departures_ShowNotesForMots = null;
    public boolean Departures_ShowPlatform = false;
    /**
     * Shows the distance description of stops
     */
    public boolean Departures_ShowDistanceOnHeader = true;
    public boolean Departures_ShowDepartureRouteOnMap = true;
    public boolean Departures_ShowRealtime_InPast = false;
    public boolean Departures_RoundUpRelativeTime = false;
    public boolean Departures_SuppressDepArrChoice = false;
    public boolean Departures_Always_Show_MoreInformation_Option = false;
    public boolean Departures_Detail_ShowContextMenuOnDetail = true;
    public DepartureHeaderViewCustomiser DepartureHeaderView_Customizer = null;
    public boolean DepartureHeaderView_ShowDirectionArrow = true;
    public DepartureViewCustomizer DepartureView_Customizer = null;
    public int[] Departures_SuppressDirectionForMots = null;
    public String Disruptions_ExternalURL = null;
    public boolean Disruptions_HideNotificationIcon = false;
    public boolean Disruptions_ShowReferenceLinks = false;
    public boolean Disruptions_Fragment_ShowLongLineName = false;
    public ArrayList<MotFilter> Disruptions_MotFilter = new ArrayList<MotFilter>();
    /**
     * Keyed by profile key. The constructor always adds an entry under "Efa1". init reads the
     * entry for the active profile key. onResponseReceived adds only remote entries whose key is
     * not yet present, so entries already held locally take precedence.
     */
    public Map<String, EfaConfig> EfaConfigs = new HashMap<String, EfaConfig>();
    public boolean ElevationProfile_Enabled = true;
    public String ElevationProfile_InofficialBaseURL = null;
    public boolean ElevationProfile_UseElevationProfileImageDialog_ForInofficialCP = false;
    public String Feedback_SupportEmail = null;
    public String Feedback_SupportEmail_Header = null;
    public String GoogleAnalytics_UA = null;
    /**
     * This parameter describes the discrete size steps between the original map and the zoom level that could be made with a map API
     */
    public LinkedHashMap<Integer, Integer> GIS_Zoomlevel_DiscreteSteps = new LinkedHashMap<Integer, Integer>();
    /**
     * This parameter describes the offset of the map to our map service
     */
    public int GIS_Zoomlevel_Offset = 0;
    /**
     * This values describes the levels on which coordinate request use the scale instead of polygon for requesting Starting + Destination stops
     */
    public ArrayList<Integer> GIS_Zoomlevel_ScaleUsingLevels = new ArrayList<Integer>();
    public String GCM_SenderId = null;
    public String FCM_SenderId = null;
    public String HandyTicketDEBaseURL = null;
    public String HelpForm_Info_URL = null;
    public String HelpForm_Info_URL_Encoding = null;
    public boolean Https_AllowOnlyTrustedCertificates = false;
    public String MobileTicketingServiceBaseUrl = null;
    public List<String> Ticketing_PurchasableNetworks = null;
    /**
     * Null by default, unlike EfaConfigs, so readers must check for null before looking up a
     * network.
     */
    public Map<String, HandyTicketDETrafficNetworkConfig> HandyTicketDETrafficNetworkConfigs = null;
    public boolean HandyTicketDEConfigsAreExclusive = false;
    /**
     * Null by default. When set, it maps integer keys to integer values, both boxed.
     */
    public Map<Integer, Integer> HandyTicketDE_ForceKVPForMot = null;
    public String HandyTicketDELostPinUrl = null;
    /**
     * This url leads a user to a site to create a new account (HandyTicket)
     */
    public String HandyTicketDERegisterNewUserUrl = null;
    public String HandyTicketDEAuskunftServerBaseURL = null;
    public boolean HandyTicketDE_AllowTrafficNetworkChange = false;
    public String HelpForm_OnlineHelpURL = null;
    public String HelpForm_SupportEmail = null;
    public String HelpForm_SupportEmail_Header = null;
    public boolean HERMES_LogFileIsEnabled = false;
    public boolean HERMES_Support_Enabled = false;
    public String I18n_LengthUnit = "m";
    public String[] InfoPage_BikeRailUrl = null;
    public String[] InfoPage_ImprintUrl = null;
    public String[] InfoPage_OnlineHelpUrl = null;
    public String[] InfoPage_NewsUrl = null;
    /**
     * Walking speed
     */
    public int IT_99_Speed = 4000; // 4 km/h
    /**
     * Going by the trailing comments, these speeds are stored in metres per hour: 4000 stands for
     * 4 km/h, 45000 for 45 km/h and 14000 for 14 km/h.
     */
    public int IT_100_Speed = 4000; // 4 km/h
    public int IT_105_Speed = 45000;   // 45 km/h
    public int IT_106_Speed = 45000;   // 45 km/h
    public int IT_107_Speed = 14000;   // 14 km/h
    public String KombiTicketPartnerRequest_BaseUrl;
    public boolean Layout_Allow_RTL = false;
    public boolean Layout_RTL = false;
    public String Login_Mode = "DRIVER_LIST";
    public String Logfile_Name = "log.txt";
    public ArrayList<String> Logfile_eMails = new ArrayList<String>();
    /**
     * Defaults to the largest long value, so a size check against it cannot trip before a smaller
     * limit is configured.
     */
    public long Logfile_Max_Size = Long.MAX_VALUE;
    /**
     * Has no initializer and stays null until assigned. An implementation must subclass the inner
     * abstract LineIdentifierCreator and therefore be created from an AppConfig instance.
     */
    public LineIdentifierCreator Line_IdentifierCreator;
    public boolean LineStatusView_ShowNoteSize = true;
    public ArrayList<String> LineStopsRequest_ServingLinesFilterList = null;
    /**
     * LineStopSequence_UseSTOPMEANS is used to use the STOPMEANS of the stops for information in the LineStopSequence
     */
    public boolean LineStopSequence_UseSTOPMEANS = true;
    public boolean LinesStopSequence_ShowOnlyValidity = false;
    public String LineStopSequence_AlternativeMOT_Style = "STOP_MEANS";
    /**
     * Collections.emptyList() returns an immutable list, so calling add on this default throws
     * UnsupportedOperationException. Assign a new list instead of appending to it.
     */
    public List<Integer> LineStopSequence_AlternativeMOT_Filter = Collections.emptyList();
    /**
     * This parameter enables the LineStopSequence inside the app
     */
    public boolean LineStopSequence_Enabled = false;
    /**
     * Shows all Platforms between two stations
     */
    public boolean LinesStopSequence_ShowMultiplePlatforms = false;
    public boolean Map_CenterOnPOIClick = false;
    public String Map_Copyright = null;
    public int Map_Configuration_Virtual_ZoomLevel_Max = -1;
    public int Map_DefaultZoomlevelCenteredOdv = -1;
    public int Map_DefaultZoomlevelInterchange = 5;
    public int Map_DefaultZoomlevelInterchangeIndoor = 6;
    public int Map_DefaultZoomlevelInterchangePublicTransport = 5;
    public String Map_Extended_Lines_Layer_BaseUrl;
    /**
     * Both fallback coordinates default to -1 as doubles, the same value the integer Map_InitX and
     * Map_InitY use below.
     */
    public double Map_FallbackX = -1;
    public double Map_FallbackY = -1;
    public boolean Map_Vector_Enabled = false;
    public ArrayList<MapFilter> Map_Filter_List = null;
    public String Map_Hybrid_Layer1_BaseUrl = null;
    public String Map_Hybrid_Layer1_ConfigFile = null;
    public String Map_Hybrid_Layer1_Extension = null;
    public String Map_Hybrid_Extended_Lines_Layer_BaseUrl;
    public String Map_Interactive_Netplan_Layer1_BaseUrl = null;
    public String Map_Interactive_Netplan_Layer1_ConfigFile = null;
    public String Map_Interactive_Netplan_Layer1_Extension = null;
    public String Map_Interactive_Netplan_Layer1_Points_ConfigFile = null;
    public int Map_Interactive_Netplan_InitX = -1;
    public int Map_Interactive_Netplan_InitY = -1;
    /**
     * Interactive map start zoom level because of possible different bitmaps than
     * Map_InitZoomlevel, with this variable the map zoom level can be set, by default
     * Map_InitZoomlevel is used
     */
    public int Map_Interactive_Netplan_InitZoomlevel = 1;
    /**
     * Area that can be panned at maximum for interactive maps.
     * Needs to be defined in WGS84, [MinX,MinY,MaxX,MaxY]
     */
    public double[] Map_Interactive_Netplan_MapBorders = {
            -Double.MAX_VALUE, -Double.MAX_VALUE,
            Double.MAX_VALUE, Double.MAX_VALUE};
    public boolean Map_Indoor_Enabled = false;
    /**
     * Minimum zoom level from which on indoor marker can be displayed
     */
    public int Map_Indoor_MinZoomlevel = Integer.MAX_VALUE;
    /**
     * The defaults pair Integer.MAX_VALUE as the minimum with Integer.MIN_VALUE as the maximum.
     * This inverted pair means no zoom level lies between them until both are configured.
     */
    public int Map_Indoor_MaxZoomlevel = Integer.MIN_VALUE;
    /**
     * Init coords for inital display
     */
    public int Map_InitX = -1;
    public int Map_InitY = -1;
    /**
     * Initial map zoom level
     */
    public int Map_InitZoomlevel = 1;
    public String Map_Layer1_BaseUrl = null;
    public String Map_Layer1_BaseUrl_Hdpi = null;
    public String Map_Layer1_ConfigFile = null;
    /**
     * The default extension is stored without a leading dot, so any replacement value should
     * follow the same form.
     */
    public String Map_Layer1_Extension = "png";
    /**
     * Area that can be panned at maximum. Needs to be defined in WGS84, [MinX,MinY,MaxX,MaxY]
     */
    public double[] Map_Layer1_MapBorders = null;
    public String Map_Locale = "de";
    public String Map_MapTypes = null;
    public int Map_MaxZoomLevel = -1;
    public int Map_MinZoomLevel = -1;
    /**
     * When a tooltip is shown, it is modal (i.e. click anywhere to dismiss)
     */
    public boolean Map_ModalTooltip = false;
    public boolean Map_HidePointToolTip = false;
    public String Map_Name = "MVTT";
    /**
     * Marked deprecated. Remote configuration extends the NetworkPlans list further down, not this
     * array.
     */
    @Deprecated
    public String[] Map_NetworkPlans = null;
    public String Map_Offline_BaseUrl = null;
    public String Map_Offline_RedirectUrl = null;
    public String Map_OSM_Layer1_BaseUrl = null;
    public String Map_OSM_Layer1_ConfigFile = null;
    public String Map_OSM_Layer1_Copyright = null;
    public String Map_OSM_Layer1_Extension = null;
    public String Map_OSM_Inverse_Layer1_BaseUrl = null;
    public String Map_OSM_Inverse_Layer1_ConfigFile = null;
    public String Map_OSM_Inverse_Layer1_Extension = null;
    public String Map_GIS_BaseUrl = null;
    public long Map_GIS_DataCacheExpirationDuration = -1702967296;
    public String[] Map_GIS_Area_DrawClasses = null;
    public String[] Map_GIS_Line_DrawClasses = null;
    public String Map_GIS_MapConfigUrl = null;
    /**
     * Hint: still used for IT (Google) only
     */
    public int Map_GIS_MinZoomlevel = Integer.MIN_VALUE;
    public String Map_Top_Layer1_BaseUrl = null;
    public String Map_Top_Layer1_ConfigFile = null;
    public String Map_Top_Layer1_Extension = null;
    public boolean Map_VehicleSharing_Enabled = false;
    /**
     * Minimum zoom level from which on vehicle sharing icons should be displayed
     */
    public int Map_VehicleSharing_MinZoomlevel = Integer.MIN_VALUE;
    /**
     * Minimum zoom level from which on Park+Ride icons should be displayed
     */
    public int Map_ParkAndRide_MinZoomlevel = -1;
    /**
     * Zoomlevel, from which on the conversion takes place.
     * until then, no direction is shown in the buses!
     */
    public int[] Map_VehicleLocationLayer_Conversion_Array = null;
    /**
     * Use the destination of the boarding as text on the vehicle marker on the map
     */
    public boolean Map_VehicleLocationLayer_UseDestination = false;

    /**
     * Null until a customizer is assigned, so callers must handle its absence.
     */
    public VehicleLocationLayerCustomizer Map_VehicleLocationLayer_Customizer = null;
    /**
     * Defines the type of response the gis request shall have. The options are EFAGIS and EFASTOPS - meaning the name of a file.
     */
    public String Map_GIS_ResponseType = "EFAGIS";
    /**
     * Minimum zoom level from which on parking icons should be displayed
     */
    public int Map_ParkingObject_MinZoomlevel = -1;
    public String Map_ParkingObject_Url = null;
    public boolean Map_RotateToBearing = false;
    /**
     * Recalculate on map is used for the network plans, and defines if the
     * dragging/tapping should trigger a recalculation of the network plan or not.
     */
    public boolean Map_Recalculate_onMap = false;
    public String Map_Satellite_Layer1_BaseUrl = null;
    public String Map_Satellite_Layer1_ConfigFile = null;
    public String Map_Satellite_Layer1_Extension = null;
    public String Map_Satellite_Layer1_Copyright = null;
    public String Map_Satellite_Extended_Lines_Layer_BaseUrl;
    public boolean Map_ScaleLayerEnabled = false;
    public boolean Map_Departures_ShowOnMap_UseOdvIcon = false;
    /**
     * All three OsmDroid tile zoom values default to zero.
     */
    public int Map_OsmDroid_TileZoom_Offset = 0;
    public int Map_OsmDroid_TileZoom_Min = 0;
    public int Map_OsmDroid_TileZoom_Max = 0;
    public String Map_OsmDroid_TileFolder_Name = "MDV";
    public boolean Map_ShowTripStripeView = false;
    /**
     * The base url for retrieving details on stops from Google (the name suffix)
     */
    public String Map_StopMapBaseURL = null;
    /**
     * Enables a button for showing the elevation profile on the highest bar of the map screen
     */
    public boolean Map_ElevationProfileButton_ControlBar = false;
    public boolean Map_ShowLetterBased_Points = false;
    public boolean Map_ShowCustomPointOnMap_OnLongClick = false;
    public boolean Map_ShowStopList_OnClick = false;
    public boolean Map_SupressOriginDestinationIcons = false;
    public String Map_Surroundings_CallABikePOIHierarchies = null;
    public String Map_Surroundings_GisPointDrawClasses = null;
    public String Map_Surroundings_GisPointExcludedLayers = null;
    /**
     * Minimum zoom level from which on points within the selected area in save mode should be displayed
     */
    public int Map_Surroundings_MinZoomlevel = 5;
    /**
     * Minimum zoom level from which on points of interests should be displayed
     */
    public int Map_Surroundings_POI_MinZoomlevel = -1;
    public int Map_Surroundings_BusPoint_MinZoomlevel = -1;
    /**
     * The concatenated literals form a single colon-separated string with no trailing colon. The
     * sequence runs from 39 to 72, skips 73 to 77, and then continues with 78, 79 and 80.
     */
    public String Map_Surroundings_POIDrawClasses = "39:40:41:42:43:44:45:" +
            "46:47:48:49:50:51:52:53:54:55:56:57:58:59:" +
            "60:61:62:63:64:65:66:67:68:69:70:71:72:" +
            "78:79:" +
            "80";
    public String Map_Surroundings_POIHierarchies = null;
    public int Map_CurrentPos_ZoomLevel = -1;

    /**
     *       Should be disabled with a custom efa-server which not supports the parameter.
     */
    public boolean Map_ShowDeparturesForStops = true;

    /**
     * set background color of tiled map backgound layer
     */
    public int Map_TiledLayer_BackgroundColor = Color.LTGRAY;

    /**
     * set background color of tiled map hybrid backgound layer
     */
    public int Map_TiledLayer_Hybrid_BackgroundColor = Color.LTGRAY;

    /**
     * set background color of tiled map satellite backgound layer
     */
    public int Map_TiledLayer_Satellite_BackgroundColor = Color.LTGRAY;

    /**
     * Null by default. When set, it is keyed by integer with a string value per key.
     */
    public HashMap<Integer, String> Map_Tile_AlternativeLevelUrls = null;

    /**
     * Has no initializer, so it is null until a subclass or other code assigns a customizer.
     */
    public MapIconCustomizer Map_IconCustomizer;

    /**
     * A new TooltipFactory is created eagerly for every AppConfig, including instances built only
     * to carry remote configuration.
     */
    public TooltipFactory Map_TooltipFactory = new TooltipFactory();

    /**
     * For standard MD map, the background color of the tooltip may be customized
     */
    public int Map_TooltipBackgroundColor = Color.WHITE;

    /**
     * Shares the Color.WHITE default of Map_TooltipBackgroundColor above. Both hold Android packed
     * ARGB ints.
     */
    public int Map_TooltipBorderColor = Color.WHITE;

    public boolean Map_TooltipShowFullnameHeader = true;

    /**
     * Shows the information icon on a tooltip
     */
    public boolean Map_TooltipShowInfoIcon = false;

    public boolean Map_TooltipShowDeleteAssignedStops = false;

    /**
     * On starting a trip, the tooltip should be (or not) opened.
     */
    public boolean Map_TripOpenTooltipOnStart = true;
    /**
     * This is an experimental flag for the Teleport
     */
    public boolean Map_UseInteractiveTurnInstructions = false;

    /**
     * MOT icons number colored instead of MOT colors
     */
    public boolean Map_UseMotColors = true;

    /**
     * Caution: Natnetplan only!
     */
    public boolean Map_UseOneMap = false;
    /**
     * MOT icons (PNG), instead of drawn circles
     */
    public boolean Map_UseMotIcons = true;
    /**
     * Use DroidMaps zoomcontrols and turn off our own zoom buttons
     */
    public boolean Map_UseZoomButtons = true;

    /**
     * Decides if the positioning bar should be a bottom sheet on the google map screen.
     * The map controls should be enabled when using a bottom sheet
     */
    public boolean Map_UseBottomSheet = false;

    public boolean Map_VehicleLocationLayer_ShowDelay = true;
    public boolean Map_VehicleLocationLayer_ShowDelayIfOnTime = true;
    public boolean Map_ShowVehicleLocationLayer = false;
    /**
     * The variable contains the min zoom level for which the vehicle location layer will display
     * the locations of the vehicles.
     */
    public int Map_ShowVehicleLocationLayer_MinZoomLevel = -1;

    public boolean Map_UseOsmDroidMap = false;
    /**
     * Defaults to the standard type constant that MdvMap defines.
     */
    public String MdvMapType = MdvMap.TYPE_STANDARD;

    public String MentzTicketing_AGBUrl = null;
    /**
     * Defines the API version to be used.
     */
    public String MentzTicketing_API_Version = "V1";
    /**
     * Null until configured, as is the calendar URL on the next line.
     */
    public String MentzTicketing_BaseUrl = null;
    public String MentzTicketing_EfaCalendarUrl = null;
    public boolean MentzTicketing_ShowRequiredCreditValue = false;
    /**
     * TimeZone.getTimeZone falls back to GMT for an unknown ID rather than failing, so a
     * misspelled zone name would go unnoticed here.
     */
    public TimeZone MentzTicketing_SystemTimeZone = TimeZone.getTimeZone("Europe/Berlin");
    /**
     * Arrays.asList returns a fixed-size list. set works on it, but add or remove throws
     * UnsupportedOperationException, so assign a new list to change its length.
     */
    public List<String> MentzTicketing_TicketHolderSelection = Arrays.asList("TITLE", "NAME", "BIRTHDATE");
    public List<String> MentzTicketing_WebViewWhitelistForExternalLinks = null;
    public HashMap<String, String> MessageOfTheDayUrl = new HashMap<String, String>();
    public boolean MessageOfTheDay_ShowCloseButton = true;
    public boolean MessageOfTheDay_FullScreen = false;
    public boolean MessageOfTheDay_TransparentBackground = false;
    /**
     * A LinkedHashMap keeps insertion order. onResponseReceived calls putAll on it, so a remote
     * provider replaces a local one with the same key, and new keys go after the existing ones.
     */
    public LinkedHashMap<String, VehicleSharingProvider> ModeSharing = new LinkedHashMap<String, VehicleSharingProvider>();
    public String MobileCommunity_Disruptions_AllowedValues = null;
    public String MobileCommunity_Disruptions_BaseUrl = null;
    public String MobileCommunity_Departures_BaseUrl = null;
    public String Mot_DefaultExcluded = null;
    /**
     * Starts empty and modifiable, keyed by integer with an integer value.
     */
    public HashMap<Integer, Integer> Mot_MotCodeToTypeTranslationTable = new HashMap<Integer, Integer>();
    public String News_BaseUrl = null;
    /**
     * onResponseReceived appends remote plans here without checking for duplicates, so loading the
     * same remote config twice adds its plans twice.
     */
    public ArrayList<NetworkPlan> NetworkPlans = new ArrayList<NetworkPlan>();
    /**
     * Appended to in the same way as NetworkPlans, with no duplicate check on repeated remote
     * loads.
     */
    public ArrayList<RemoteImprint> RemoteImprints = new ArrayList<RemoteImprint>();
    public boolean NetworkPlans_ShowTitle = false;
    /**
     * Odv global configurations: Settings which are used as filter for API calls aso.
     */
    public boolean Odv_UseMajorMOTForIcon = false;
    public boolean Odv_DontUseStatelessID = false;
    public boolean Odv_DontUseGlobalID = false;
    /**
     * init copies this pattern into Odv.FULL_NAME_PATTERN only when it is non-null. A null value
     * leaves whatever Odv already holds.
     */
    public String Odv_FullNamePattern = null;
    /**
     * Unlike the two fields around it, init does not copy this RTL pattern anywhere. It uses the
     * placeholders <place>, <separator> and <name>.
     */
    public String Odv_FullNamePattern_RTL = "<place><separator><name>";
    /**
     * Copied into Odv.FULL_NAME_SEPARATOR by init only when it is non-null.
     */
    public String Odv_FullNameSeparator = null;
    public String OdvSuggest_SortedBy = "CLIENT_GUESS";
    public boolean OdvSuggest_UseContacts = false;
    public boolean OdvSuggest_IgnoreMaxNumberResults = false;
    public boolean OdvSuggest_SuppressCurrentLocationInLastOdvs = false;
    /**
     * Has no initializer, so it is null until assigned.
     */
    public HashMap<String, Integer> OdvSuggest_CustomSort_Map;
    public boolean Odv_SuppressCategoryInDescription = false;
    /**
     * On Touch on stops display the related PoiLinks and Images
     */
    public boolean Odv_ShowPoiLinksInDescription = false;
    /**
     * Contains the Path to store the SQLite-Database holding the offline Network.
     * If not set, no offline Network is available (not even disabled, because ProfileSettings could still be available)
     */
    public String Offline_Datadir = null;
    /**
     * API-Key for retrieving Acces to the OutdoorActive Cycle-Path API
     */
    public String OutdoorActive_API_KEY = null;
    /**
     * Base-URL for reporting successfully completed tracks to OutdoorActive, needs to be extended with an API-KEY and a User-Agent
     */
    public String OutdoorActive_Tracking_Url_Pattern = null;
    /**
     * New parameter to define whether to use infos from attributes for the
     * hike segments of the Individual Transfer. If this parameter is true,
     * the extended information is used.
     */
    public boolean PartialTrip_UseHikePathNameFromAttributesForHikeSegments = false;
    public ArrayList<Integer> PartialTrip_Custom_IndividualTransport_MotList = new ArrayList<Integer>();
    public String PositioningSetting_Default = "POSITIONING_LOW_POWER";
    public String PointsCMSRequest_BaseUrl = null;
    public String POIHierarchyRequest_URL;
    public boolean RBL_SuppressAutomaticLogoffNotification = false;
    /**
     * Starts empty, keyed by integer with a string value.
     */
    public HashMap<Integer, String> Realtime_MOTDisclaimer = new HashMap<Integer, String>();
    public boolean Realtime_MarkEarlyDepsAsDelay = false;
    /**
     * loadRemoteConfig takes its URL as a parameter and does not read this field.
     */
    public String RemoteConfig = null;
    public boolean ROPRequest_MergeSupplement = true;
    public String Routing_DateTimePickerDialogType = null;
    public boolean Routing_RoutingDialog_UseVia = false;
    public boolean Routing_RoutingDialog_DontUseIcons = false;
    public boolean Routing_RoutingDialog_ShowCoordinates = false;
    public String RoutingActivity_RoutingControllerType = null;
    public boolean RoutingActivity_RoutingResultPageEnabled = false;
    public ArrayList<String> ServingLinesRequest_LinesFilterList = null;
    public boolean Sidebar_UseTilesView = true;
    public boolean Sidebar_UseDisruptionTiles = true;
    /**
     * This parameter defines the URI scheme used for sharing dests with other users
     */
    public String Sharing_Uri_Scheme = null;
    public String Sharing_UrlShortener_BaseUrl = null;
    public boolean ShoppingCart_ShowsIcon = false;
    public String SocialMedia_FacebookPage_ID = null;
    public String SocialMedia_Facebook_Share_Link = null;
    public String SocialMedia_Twitter_ShareId = null;
    public String System_Phone = null;
    public boolean TextToSpeech_Enabled = false;
    /**
     * An ISO 4217 currency code string.
     */
    public String Ticket_CurrencyCode = "EUR";
    public boolean Ticket_HideUnits = false;
    public String Ticket_SingleTicketIdentifier = null;
    public boolean TicketView_UnitsAsPrefix = false;
    public boolean TicketView_ShowShoppingCartIcon = false;
    public boolean Ticket_ForceShowTicketList = false;
    public String[] Ticket_List = null;
    public String[] Ticket_List_For_Via = null;
    public boolean Ticket_List_HideUnits = false;
    public boolean Ticket_List_Show_Zones = false;
    public boolean Ticket_ShowGenercPurchaseButton = true;
    public boolean Ticket_ShowNonPurchasableTickets = true;
    public boolean Ticket_ShowOneClickWarningDialog = false;
    public boolean Ticket_SpecificNamingForTaxi = false;
    public String Ticket_TouchedZonesName = null;
    public String Ticket_UnitName = "Streifen";
    public String[] Ticket_FareExceptionTypes = null;
    public String[] Ticketing_Backends = null;
    /**
     * Created eagerly, so a ticketing customizer is always present unless something replaces it
     * with null.
     */
    public TicketingCustomizer Ticketing_Customizer = new TicketingCustomizer();
    public String[] Ticketing_TariffInformationNamesAsVirtualTickets = null;
    public String Ticketing_Error_Code_Key = "FARES_ERROR_CODE";
    public boolean Ticketing_UseVirtualTicketsOnAllPartialTrips = false;
    public boolean TicketingStuffLivesInATab = false;

    public boolean TimetableRequest_EnableDownload = false;
    public int[] TimetableRequest_SuppressDownloadForMots = null;
    /**
     * Timetable-Type: TRAININFO and TTB
     */
    public String TimetableRequest_Type = "TTB";
    public boolean TripCalculation_enableRealtime = true;
    public boolean TripCalculation_ParseNotStoppedPassedStops = false;
    public boolean TripCalculation_DoNotShowTripsBeforeCalcTime = false;
    public int TripCalculation_EndOfDayTime = 300; // 300 = 5am
    public boolean TripCalculation_FirstLastEnabled = false;
    public int TripCalculation_NumberOfTrips = -1;
    public boolean TripCalculation_OfflineTripsEnabled = false;
    public boolean TripCalculation_OnwardTripEnabled = false;
    public boolean TripCalculation_ShiftTripEnabled = false;
    public String TripCalculation_PartialTripTripTicketKey = null;
    /**
     * Consider the string "IT(I)" in "IT(INT)-Tu Mo Th-S-Bus 10"
     */
    public int TripCalculation_TripOverviewMotCharacterNum = 3;
    public boolean TripCalculation_UsePartialTripFareInformation = false;
    public boolean TripCalculation_ViaEnabled = false;
    /**
     * Eight dwell-time choices in ascending order, starting at 0.
     */
    public int[] TripCalculation_ViaDwellTimes = new int[]{0, 1, 5, 10, 20, 30, 45, 60};
    public boolean TripCalculation_ViaRestrictedToStops = true;
    public boolean TripDetail_UseTicketingCustomizerForShowingTicket = false;
    public TripDetailCustomizer TripEvents_DetailCustomizer = null;
    /**
     * Created eagerly for each AppConfig, as are the other customizer defaults such as
     * Trips_Customizer.
     */
    public TripEventTimeView TripEvents_TimeDisplayType = new TripEventTimeView();
    /**
     * A raw Class reference, null by default.
     */
    public Class TripEvents_TripEventDetailViewClass = null;
    public String TripEvents_DisplayType = "Standard";
    public String[] TripEvents_ForceShortLineNameForMOTs = null;
    public String TripEvents_IndoorImagesBaseURL = null;
    public boolean TripEvents_MarkClosestEvent = false;
    public boolean TripEvents_ShowCallBookingLink = false;
    public String[] TripEvents_ShowIconsForProperties = null;
    public boolean TripEvents_ShowPlatform = false;
    public boolean TripEvents_Always_Show_Innerwalk_Between_Stops = false;
    public String[] TripEvents_SupressChildEventsForMOTs = null;
    public boolean TripEvents_UseWordWrap = true;
    public boolean TripEvents_UseWordWrapForGateNumbers = false;
    public int[] TripEvents_SuppressDirectionForMots = null;
    public boolean TripEvents_Always_Show_MoreInformation_Option = false;
    public String TripMonitoringInformation_URL;
    public boolean TripOverview_HideNotifications = false;
    public boolean TripOverview_SortITLast = false;
    public boolean TripOverview_Show_Walks = true;
    public boolean TripOverview_Show_Walks_ForVia = false;
    /**
     * By default only "LIST" is offered as an overview mode.
     */
    public String[] TripOverview_ViewModes = new String[]{"LIST"};
    public String[] TripRequest_FirstLastTrip_ExcludeParameters = null;
    public int TripRequest_DefaultNumberOfTrips = -1;
    public ArrayList<String> TripRequest_DisableRouteAlternativesForNets = new ArrayList<String>();
    public boolean TripRequest_ForceUsingTypeAsMOT = false;
    public boolean TripRequest_StoreLastAndFirstTrips = true;
    public String TripRequestPool_DefaultCyclePathType = null;
    /**
     * Null by default, whereas the related TripRequestPoolCyclePathTypes map below starts empty.
     */
    public TripRequestPoolBatch[] TripRequestPoolBatches = null;
    public Map<String, TripRequestPoolCyclePathType> TripRequestPoolCyclePathTypes = new HashMap<String, TripRequestPoolCyclePathType>();
    public boolean TripSettings_takeBikeAlong = false;
    public boolean TripCalculation_useDisabilityAccess = false;
    public String TripCalculation_walkSpeed = "normal";
    public boolean TripSettings_showDisabilityAccessOptions = false;
    public boolean TripCalculation_avoidClimbing = true;
    /**
     * A default TripCustomizer is created eagerly, unlike TripEventView_Customizer and
     * TripView_Customizer below, which stay null.
     */
    public TripCustomizer Trips_Customizer = new TripCustomizer();

    public String Trips_DisplayType = null;
    public boolean Trips_SuppressDepArrChoice = false;
    public boolean TripSelection_Blocks_AutomaticallyProgressToNextTrip = false;
    /**
     * This parameter defines if privately shared trips can be displayed as blocks
     */
    public boolean TripSelection_PrivateBlocks = false;
    public TripEventViewCustomizer TripEventView_Customizer = null;
    public TripViewCustomizer TripView_Customizer = null;
    public boolean TripView_ShowTripKey = false;
    public boolean TripView_ShowTicketView = true;
    public boolean TripView_ShowTicketName = true;
    public boolean TripView_ShowTicketsUnitName = false;
    public boolean TripView_ShowTicketListHint = true;
    public boolean TripView_ShowShoppingCartIcon = false;
    public boolean TripView_ShowTicketButton = false;
    public boolean TripView_ShowDurationWithJustNumbers = false;
    public boolean TripView_ShowDurationParenthesis = false;
    public boolean TripView_ShowCustomRealtimeIcon = false;
    public boolean TripView_ShowDelayWithFontColorChange = false;
    public boolean Profile_LastTripsEnabled = false;
    public boolean ActionBar_MoreActionHasIndicator = true;
    public boolean SavedRoutes_NoDescription = false;
    /**
     * This list and the settings lists after it start empty and modifiable.
     */
    public ArrayList<String> Settings_ChangedSettingsToIgnore = new ArrayList<String>();
    public ArrayList<String> Settings_CheckedTripCategorysAfterReset = new ArrayList<String>();
    public ArrayList<String> Settings_CycleSpeedOptions = new ArrayList<String>();
    /**
     * Only for CP under construction
     */
    public int Settings_DefaultMaxCycleTime = 10;
    public int Settings_DefaultLineRestriction = 400;
    public String Settings_DefaultCycleMode = "";
    public int Settings_DefaultCycleType = 100;
    public boolean Settings_DefaultUseContacts = true;
    public boolean Settings_DefaultUseProxFootSearch = true;
    public boolean Settings_DefaultUseRealtime = true;
    public boolean Settings_ShowSettingsInfoOnTripsFragment = false;
    public HashMap<String, List<String>> Settings_Related_MOT_Option_Types = new HashMap<String, List<String>>();
    public ArrayList<String> Settings_RouteTypeOptions = new ArrayList<String>();
    public ArrayList<String> Settings_DifficultyOptions = new ArrayList<String>();
    public ArrayList<String> Settings_DriveSpeedOptions = new ArrayList<String>();
    public boolean Settings_UseIncludedMeans = false;
    public ArrayList<String> Settings_WalkSpeedOptions = new ArrayList<String>();
    /**
     * Defaults to the literal "NOT_SET" rather than null, so a null check alone does not show
     * whether an ID has been configured.
     */
    public String Ticket_ShortTripTicketID = "NOT_SET";
    /**
     * The default ends with '=', so text appended to it becomes the value of that last query
     * parameter.
     */
    public String Feedback_URL = "https://feedback.example/kontakt/?techspec=";
    public String Map_IT_LOS_BaseUrl = null;
    public String Map_IT_LOS_ValidityFile = null;
    public long StartupScreen_Duration = 2000;
    public String UserMessageInformation_URL;
    /**
     * Has no initializer and stays null until a subclass assigns its provider classes.
     */
    public HashMap<String, Class<? extends IVehicleSharingManager>> VehicleSharingProviders;
    /**
     * Optional extra listener. onResponseReceived forwards the remote-config response to it after
     * merging EFA configs, network plans and imprints, but before merging ModeSharing. onAborted
     * does not forward failures to it.
     */
    public IHttpListener httpListener;
    /**
     * Static and null until init runs. getInstance throws while it is null.
     */
    private static AppConfig INSTANCE = null;

    /**
     * Inner abstract class, so an implementation must be created from an existing AppConfig
     * instance.
     */
    public abstract class LineIdentifierCreator {
        public abstract String createIdentifier(Line line);
    }

    /**
     * One value in the TripRequestPoolCyclePathTypes map. No field has an initializer, so
     * NumberOfTrips starts at 0 and the strings start as null.
     */
    public class TripRequestPoolCyclePathType implements Serializable {
        public String AdditionalParameters;
        public String ExcludedParameters;
        public String Keys;
        public int NumberOfTrips;
    }

    /**
     * One element of TripRequestPoolBatches. numberOfTrips starts at 0 and AdditionalParameters
     * starts as null.
     */
    public class TripRequestPoolBatch implements Serializable {
        public String AdditionalParameters;
        public int numberOfTrips;
    }

    /**
     * Groups the base URLs and additional-parameter strings for each request type of one EFA
     * backend, plus encodings and credentials. init reads the entry selected by the active profile
     * key.
     */
    public class EfaConfig implements Serializable {

        public String AddInfo_AdditionalParameters = null;
        public String AddInfo_BaseUrl = null;
        public String BaseUrl = null;
        public String CoordRequest_AdditionalParameters = null;
        public String CoordRequest_BaseUrl = null;
        public String DefaultEncoding = null;
        public String DepartureRequest_AdditionalParameters = null;
        public String DepartureRequest_BaseUrl = null;
        /**
         * Defaults to 0, while the per-key values live in DepartureRequest_Subnets.
         */
        public int DepartureRequest_DefaultSubnet = 0;
        public boolean DepartureRequest_DisablePOIs = false;
        public String DepartureRequest_StopIDConversion = null;
        public String DepartureRequest_StopIDConversion_NetFilter = null;
        /**
         * Starts empty and modifiable. addAllDEFASSubnetsForDepartureRequest fills it with a fixed
         * set of string-to-integer pairs.
         */
        public Map<String, Integer> DepartureRequest_Subnets = new HashMap<String, Integer>();
        public String DepartureRequest_TowardsText_Blacklist = null;
        public String EFAProfile_BaseUrl = null;
        public String ElevationRequest_AdditionalParameters = null;
        public String ElevationRequest_BaseUrl = null;
        public String JourneyRequest_BaseUrl = null;
        public String JourneyCheckRequest_BaseUrl = null;
        /**
         * Empty by default. The entry built in the AppConfig constructor gets the label "Default
         * EFA".
         */
        public String Label = "";
        public String LineDetailRequest_BaseUrl = null;
        public String LineFinderRequest_BaseUrl = null;
        public String LineFinderRequest_AdditionalParameters = null;
        public String LineStopsRequest_BaseUrl = null;
        public String LineStopsRequest_AdditionalParameters = null;
        /**
         * The baseUrl of the lineTripStops can differ from the baseUrl of the tripRequest if its an extra server.
         */
        public String LineTripStopsRequest_BaseUrl = null;
        public String LineTripStopsRequest_AdditionalParameters = null;
        public String OutdoorActive_BaseUrl = null;
        public String MDVPushNotification_BaseUrl = null;
        public String ParkingObjectRequest_BaseUrl = null;
        public String ParkingObjectRequest_AdditionalParameters = null;
        public boolean RequiresSession = false;
        public String ROPRequest_BaseUrl = null;
        public String ROPRequest_AdditionalParameters = null;
        public String StatRequest_AdditionalParameters = null;
        public String StatRequest_BaseUrl = null;
        public boolean StatRequest_Enabled = false;
        public String StopFinderRequest_AdditionalParameters = null;
        /**
         * Additional parameters for specific StopFinderRequest-purposes
         */
        public Map<String, String> StopFinderRequest_Purpose_AdditionalParameters = new HashMap<String, String>();
        /**
         * Unlike most flags in this class, it defaults to true.
         */
        public boolean StopFinderRequest_IncludeDoNotSearchForStopsParameter = true;
        public String StopFinderRequest_BaseUrl = null;
        public String TimeTableRequest_BaseUrl = null;
        public String TimeTableRequest_AdditionalParameters = null;
        public String TripRequestCommandElevationProfile_AdditionalParameters;
        public String TripRequest_AdditionalParameters = null;
        public String TripRequest_BaseUrl = null;
        /**
         * init copies this into HttpRequest.URL_CHARSET_NAME only when it is non-null, so a null
         * value keeps the charset already set there.
         */
        public String URLEncoding = "ISO_8859_1";
        public boolean UseRealtime = true;
        public String VelocRequest_BaseUrl = null;
        public String VelocRequest_AdditionalParameters = null;
        /**
         * init passes this name to Xml.findEncodingByName. Any exception from that lookup is
         * caught, and Xml.Encoding.ISO_8859_1 is used instead.
         */
        public String XMLEncoding = "ISO_8859_1";
        /**
         * Only when this is true does init pass username and password on to GlobalDataManager.
         */
        public boolean requiresBasicHTTPAuthentication = false;
        public String username = null;
        /**
         * init saves the password only if both it and username are non-null.
         */
        public String password = null;
        public boolean useGlobalID = true;

        /**
         * if this config uses an account with platform accuracy
         * Add "isPlatformAccuracy=1" to global request filters when using this efa profile.
         */
        public boolean usePlatformAccuracy = false;

        /**
         * Puts a fixed set of subnet pairs into DepartureRequest_Subnets. put replaces the value
         * of an existing key and leaves other keys alone. Calling this twice gives the same map,
         * and entries added earlier under other keys survive.
         */
        public void addAllDEFASSubnetsForDepartureRequest() {
            DepartureRequest_Subnets.put("aoe", 1700000);
            DepartureRequest_Subnets.put("apg", 3600000);
            DepartureRequest_Subnets.put("avg", 2600000);
            DepartureRequest_Subnets.put("avv", 2000000);
            DepartureRequest_Subnets.put("bam", 93100000);
            DepartureRequest_Subnets.put("bob", 80100000);
            DepartureRequest_Subnets.put("bod", 7700000);
            DepartureRequest_Subnets.put("brb", 80200000);
            DepartureRequest_Subnets.put("byt", 93000000);
            DepartureRequest_Subnets.put("cha", 4900000);
            DepartureRequest_Subnets.put("cob", 3500000);
            DepartureRequest_Subnets.put("cw", 7200000);
            DepartureRequest_Subnets.put("ddb", 80000000);
            DepartureRequest_Subnets.put("din", 9000000);
            DepartureRequest_Subnets.put("fds", 7300000);
            DepartureRequest_Subnets.put("fvo", 67300000);
            DepartureRequest_Subnets.put("gap", 1400000);
            DepartureRequest_Subnets.put("gfn", 94300000);
            DepartureRequest_Subnets.put("goe", 5500000);
            DepartureRequest_Subnets.put("has", 3900000);
            DepartureRequest_Subnets.put("hn", 5300000);
            DepartureRequest_Subnets.put("hof", 3400000);
            DepartureRequest_Subnets.put("hol", 91200000);
            DepartureRequest_Subnets.put("hvg", 9100000);
            DepartureRequest_Subnets.put("inv", 1500000);
            DepartureRequest_Subnets.put("ivb", 60400000);
            DepartureRequest_Subnets.put("kra", 93600000);
            DepartureRequest_Subnets.put("ksg", 93300000);
            DepartureRequest_Subnets.put("ktn", 60900000);
            DepartureRequest_Subnets.put("ktz", 93700000);
            DepartureRequest_Subnets.put("kvv", 7000000);
            DepartureRequest_Subnets.put("lal", 4800000);
            DepartureRequest_Subnets.put("lfn", 91100000);
            DepartureRequest_Subnets.put("lvg", 1200000);
            DepartureRequest_Subnets.put("mdv", 81000000);
            DepartureRequest_Subnets.put("mer", 2200000);
            DepartureRequest_Subnets.put("mul", 1800000);
            DepartureRequest_Subnets.put("mvv", 1000000);
            DepartureRequest_Subnets.put("nvb", 9900000);
            DepartureRequest_Subnets.put("oam", 9300000);
            DepartureRequest_Subnets.put("omp", 2500000);
            DepartureRequest_Subnets.put("ovf", 3100000);
            DepartureRequest_Subnets.put("pan", 4400000);
            DepartureRequest_Subnets.put("rab", 8100000);
            DepartureRequest_Subnets.put("rbo", 4100000);
            DepartureRequest_Subnets.put("rbs", 5100000);
            DepartureRequest_Subnets.put("ros", 1300000);
            DepartureRequest_Subnets.put("rva", 2100000);
            DepartureRequest_Subnets.put("rvf", 6900000);
            DepartureRequest_Subnets.put("rvl", 8400000);
            DepartureRequest_Subnets.put("rvo", 1100000);
            DepartureRequest_Subnets.put("rvs", 7100000);
            DepartureRequest_Subnets.put("rvv", 4000000);
            DepartureRequest_Subnets.put("sad", 4700000);
            DepartureRequest_Subnets.put("sbg", 7500000);
            DepartureRequest_Subnets.put("scw", 93200000);
            DepartureRequest_Subnets.put("slo", 63300000);
            DepartureRequest_Subnets.put("str", 4300000);
            DepartureRequest_Subnets.put("stv", 63200000);
            DepartureRequest_Subnets.put("svv", 60600000);
            DepartureRequest_Subnets.put("swg", 7600000);
            DepartureRequest_Subnets.put("swh", 5200000);
            DepartureRequest_Subnets.put("swm", 91000000);
            DepartureRequest_Subnets.put("swl", 4600000);
            DepartureRequest_Subnets.put("swp", 4500000);
            DepartureRequest_Subnets.put("tgo", 7400000);
            DepartureRequest_Subnets.put("tub", 8000000);
            DepartureRequest_Subnets.put("tvv", 8900000);
            DepartureRequest_Subnets.put("vag", 7800000);
            DepartureRequest_Subnets.put("vgf", 8300000);
            DepartureRequest_Subnets.put("vgn", 3000000);
            DepartureRequest_Subnets.put("vhb", 8700000);
            DepartureRequest_Subnets.put("vor", 60200000);
            DepartureRequest_Subnets.put("vpe", 7900000);
            DepartureRequest_Subnets.put("vrn", 6000000);
            DepartureRequest_Subnets.put("vsb", 8600000);
            DepartureRequest_Subnets.put("vsh", 9400000);
            DepartureRequest_Subnets.put("vu", 3800000);
            DepartureRequest_Subnets.put("vvr", 8800000);
            DepartureRequest_Subnets.put("vvs", 5000000);
            DepartureRequest_Subnets.put("vvt", 60100000);
            DepartureRequest_Subnets.put("vvv", 66200000);
            DepartureRequest_Subnets.put("wen", 94200000);
            DepartureRequest_Subnets.put("wtv", 8500000);
            DepartureRequest_Subnets.put("wvv", 3700000);
        }
    }

    // Protected constructor to prevent instantiation, but allow subclassing.
    protected AppConfig() {
        // Runs before any subclass constructor body, so subclasses can replace or extend this
        // entry afterwards. It guarantees EfaConfigs is never empty on a fresh instance.
        EfaConfig Efa1Config = new EfaConfig();
        Efa1Config.Label = "Default EFA";
        // "Efa1" is the key under which this built-in backend is stored. init succeeds only if the
        // active profile key names an entry that exists in EfaConfigs.
        EfaConfigs.put("Efa1", Efa1Config);
    }

    /**
     * Returns a singleton.
     */
    public static AppConfig getInstance() {
        // Throws IllegalStateException instead of returning null, so calling it before init fails
        // at once.
        if (INSTANCE == null) {
            throw new IllegalStateException("No configuration has been set!");
        }
        return INSTANCE;
    }

    /**
     * Installs the given config, then pushes selected values into statics of Odv, Route and
     * HttpRequest. Because those are copies, later edits to fields take effect only when init or
     * reload runs again. Passing null makes the getInstance calls below throw
     * IllegalStateException.
     */
    public static void init(final AppConfig appConfig) {
        // Assigned first because every step below reads the config back through getInstance.
        INSTANCE = appConfig;

        // The key must exist in EfaConfigs. Otherwise get returns null, and the field accesses
        // below throw NullPointerException.
        String selectedProfileKey = ProfileManager.getInstance().getActiveEfaKey();

        // Init efa settings
        if (getInstance().Odv_FullNamePattern != null) {
            // Only non-null values are copied, so a null pattern or separator keeps whatever Odv
            // already holds, including a value from an earlier init.
            Odv.FULL_NAME_PATTERN = getInstance().Odv_FullNamePattern;
        }
        if (getInstance().Odv_FullNameSeparator != null) {
            Odv.FULL_NAME_SEPARATOR = getInstance().Odv_FullNameSeparator;
        }
        // Copied without a null check into both Route and Odv, so a null Map_Name is stored as
        // null in both.
        Route.DEFAULT_MAP_TYPE = getInstance().Map_Name;
        Odv.DEFAULT_MAP_TYPE = getInstance().Map_Name;
        // Both ID flags are copied as booleans each time init runs.
        Odv.IGNORE_STATELESS_ID = getInstance().Odv_DontUseStatelessID;
        Odv.IGNORE_GLOBAL_ID = getInstance().Odv_DontUseGlobalID;
        // http settings
        String encoding = getInstance().EfaConfigs.get(selectedProfileKey).XMLEncoding;
        // Xml.findEncodingByName throws for a name it does not recognise. The catch below maps
        // every such failure to ISO-8859-1 rather than aborting init.
        try {
            HttpRequest.XML_ENCODING = Xml.findEncodingByName(encoding);
        } catch (Exception e) {
            // Also covers any other exception from the lookup, so init always leaves XML_ENCODING
            // set.
            HttpRequest.XML_ENCODING = Xml.Encoding.ISO_8859_1;
        }

        encoding = getInstance().EfaConfigs.get(selectedProfileKey).URLEncoding;
        if (encoding != null) {
            HttpRequest.URL_CHARSET_NAME = encoding;
        }
        // Copied even when null, so a profile without a BaseUrl clears the previous base URL.
        HttpRequest.BASE_URL = getInstance().EfaConfigs.get(selectedProfileKey).BaseUrl;
        if (getInstance().EfaConfigs.get(selectedProfileKey).requiresBasicHTTPAuthentication) {
            String username = getInstance().EfaConfigs.get(selectedProfileKey).username;
            String password = getInstance().EfaConfigs.get(selectedProfileKey).password;
            // When either value is null, or the flag above is false, nothing is written, and
            // credentials saved by an earlier init remain in GlobalDataManager.
            if (username != null && password != null) {
                GlobalDataManager.getInstance().saveGlobalValue(
                        "BasicHTTPAuthenticationUsername",
                        username);
                GlobalDataManager.getInstance().saveGlobalValue(
                        "BasicHTTPAuthenticationPassword",
                        password);
            }
        }
    }

    /**
     * Re-runs init on the current instance, so changed fields and a newly active profile key reach
     * the statics. It throws IllegalStateException if init never ran.
     */
    public static void reload() {
        init(getInstance());
    }

    /**
     * Returns the first element of the first CombineMots group containing motCode. For example,
     * with groups [5,6,7] and [10,11], code 6 returns 5, 11 returns 10 and 3 returns 3. It reads
     * the installed instance through getInstance rather than this object, and if a code appears in
     * two groups, the earlier group wins.
     */
    public int getCombinedMot(int motCode) {
        if (getInstance().CombineMots != null) {
            for (ArrayList<Integer> motGroup : getInstance().CombineMots) {
                // The int argument is autoboxed to Integer, so contains compares by value with
                // equals.
                if (motGroup.contains(motCode)) {
                    // Hint: the first element is the groups leader.
                    return motGroup.get(0);
                }
            }
        }
        return motCode;
    }

    /**
     * Passes this object as the listener, so the request reports back through onResponseReceived
     * or onAborted below.
     */
    public void loadRemoteConfig(String url) {
        RemoteConfigRequest http = new RemoteConfigRequest(url, this);
        http.start();
    }

    /**
     * Intentionally left empty: partial content updates are ignored and only the final response is
     * handled.
     */
    @Override
    public void onContentUpdate(HttpRequest request) {
    }

    /**
     * Merges the fetched config into the installed instance returned by getInstance, not
     * necessarily into this object. Other request types pass through untouched.
     */
    @Override
    public void onResponseReceived(HttpRequest request) {
        // Responses from any other request type are ignored, and httpListener is not called for
        // them.
        if (request instanceof RemoteConfigRequest) {
            RemoteConfigRequest configRequest = (RemoteConfigRequest) request;
            // Request successfully finished
            AppConfig config = configRequest.getRemoteConfig();
            // Returns before merging anything and before notifying httpListener, so a listener
            // gets no callback when the remote config is null.
            if (config == null) {
                return;
            }
            // now add all efa configs
            for (Iterator<String> iterator = config.EfaConfigs.keySet().iterator(); iterator.hasNext(); ) {
                String key = iterator.next();
                EfaConfig efa = config.EfaConfigs.get(key);
                // Keeps a local entry when the same key arrives remotely, so remote configs can
                // add backends but not replace existing ones.
                if (!(AppConfig.getInstance().EfaConfigs.containsKey(key))) {
                    AppConfig.getInstance().EfaConfigs.put(key, efa);
                }
            }
            // now add all additional network plans
            for (NetworkPlan networkPlan : config.NetworkPlans) {
                // Appended without a duplicate check. Each repeated load adds the same plans
                // again, and imprints below are handled the same way.
                AppConfig.getInstance().NetworkPlans.add(networkPlan);
            }
            for (RemoteImprint remoteImprint : config.RemoteImprints) {
                AppConfig.getInstance().RemoteImprints.add(remoteImprint);
            }
            // Called before the ModeSharing merge below, so a listener reading ModeSharing at this
            // point still sees the pre-merge providers.
            if (httpListener != null) {
                httpListener.onResponseReceived(request);
            }
            if (config.ModeSharing != null) {
                // putAll lets remote providers overwrite local ones with the same key, the
                // opposite of the rule applied to EfaConfigs above.
                AppConfig.getInstance().ModeSharing.putAll(config.ModeSharing);
            }

        }
    }

    /**
     * Only logs the return code and the request's string form. Neither httpListener nor the
     * installed config is changed on failure.
     */
    @Override
    public void onAborted(HttpRequest request) {
        // Something went wrong
        Log.e("AppConfig", "Request failed ! Return code: " + request.getReturnCode()
                + "(" + request.toString() + ")");
    }

    /**
     * Override this to save custom settings
     */
    public void updateChangedSettingsForCustomMOTOptions(Map<String, Object> value, HashMap<String, String> settings) {
    }

    /**
     * Override this to display changed settings for custom MOT options
     */
    public String textForChangedCustomMOTOptions(HashMap<String, String> settings) {
        // The base class reports no changed custom MOT options, returning an empty string, so
        // callers get text only from a subclass override.
        String text = "";
        return text;
    }

    /**
     * Override this to display overwritten (SES) generated parameters for the search request
     */
    public String getCustomChangedSettingsText() {
        // Returns an empty string unless a subclass overrides it with its own text.
        String text = "";
        return text;
    }
}
