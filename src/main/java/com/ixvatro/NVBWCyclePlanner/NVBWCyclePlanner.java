/*
 * Customizes the cycle-planner activity for one deployment. onCreate installs the deployment
 * config before the base activity starts. The overridden hooks then add extra tiled and point
 * layers, build the POI category list and define two trip categories. The drawing-class strings
 * are what tie the POI menu to the layers: initMapLayers adds tokens such as CALL_A_BIKE, and
 * onContextMenuPoiDrawingClassesChanged toggles each layer by searching the joined class string
 * for that same token. Trip descriptions are filled from templates by one shared builder, and
 * elevation profiles arrive through a listener that hands the trip back to the UI thread through
 * global data keys.
 */
package com.ixvatro.NVBWCyclePlanner;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.DisplayMetrics;
import android.view.View;

import com.ixvatro.MDVCyclePlanner.CyclePlannerActivity;
import com.ixvatro.MDVCyclePlanner.hermes.CycleHermesService;
import com.ixvatro.MDVCyclePlanner.ui.ITTripView;
import com.ixvatro.MDVCyclePlanner.ui.builder.ElevationProfileBuilder;
import com.ixvatro.MDVCyclePlanner.util.TripCategoryMetaData;
import com.ixvatro.common.hermes.HERMESService;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.map.layer.VehicleSharingLayer;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.POICategory;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.ArrayList;
import java.util.Map;

public class NVBWCyclePlanner extends CyclePlannerActivity
{
    /**
     * These overlays are kept in fields so the POI menu handler can toggle them. They stay null
     * until initCustomMapLayers has run, so calling onContextMenuPoiDrawingClassesChanged before
     * that would throw NullPointerException.
     */
    private TiledLayer cycleRoutesLayer;
    private TiledLayer stateCycleRoutesLayer;
    private VehicleSharingLayer bicycleSharingLayer;
    private NVBWSpecialPoiSurroundingPointsLayer specialPOILayer;

    /**
     * Adds the top tile layer through the base hook, then the bicycle sharing, special POI,
     * official cycle route and state cycle route layers straight onto the map view's layer list.
     */
    @Override
    protected void initCustomMapLayers() {
        {
            // top layer
            String topConfigFile = AppConfig.getInstance().Map_Top_Layer1_ConfigFile;

            MapConfiguration m = new MapConfiguration(topConfigFile, null);
            // Screens above 300 dpi get tiles at scale 2.0. For example, a 320 dpi device gets 2.0
            // and a 240 dpi device keeps 1.0. The same rule is copied for every tiled layer below,
            // so a change must be made in each copy.
            float tileScaleFactor = 1.0f;
            DisplayMetrics dm2 = getResources().getDisplayMetrics();
            if (dm2.densityDpi > 300) {
                tileScaleFactor = 2.0f;
            }
            m.setTileScaleFactor(tileScaleFactor);

            m.startLoading(getApplicationContext());
            // Unlike the other layers, the top layer goes through addAdditionalTiledLayer and is
            // not stored in a field, so the POI menu handler never toggles it.
            TiledLayer tl = new TiledLayer(getApplicationContext(), super.getMapView(), m, AppConfig.getInstance().Map_Top_Layer1_BaseUrl, "png", true, "top", true);
            super.addAdditionalTiledLayer(tl);
        }
        {
            // bicycle sharing stations (no car stations)
            bicycleSharingLayer = new VehicleSharingLayer(getApplicationContext(), getMapConfig(), R.style.TooltipView);
            // Passing false means only bicycle stations are requested, not car stations.
            bicycleSharingLayer.setRequestCarStations(false);
            bicycleSharingLayer.setTooltipListener(this);
            super.getMapView().getLayers().add(bicycleSharingLayer);
        }
        {
            // Bed-and-bike and movelo points share this single layer; the menu handler switches
            // them separately through setVisibility.
            specialPOILayer = new NVBWSpecialPoiSurroundingPointsLayer(getApplicationContext(), getMapConfig(), R.style.TooltipView);
            specialPOILayer.setTooltipListener(this);
            super.getMapView().getLayers().add(specialPOILayer);
        }
        {
            // The official route layer uses its own configuration and tile base. The CALL_A_BIKE,
            // OFFICAL_CYCLE_ROUTES and STATE_CYCLE_ROUTES tokens later toggle the sharing layer
            // and the two route layers.
            MapConfiguration m = new MapConfiguration("https://www.routing-portal.example/tiles/mdvMapSettings_Over1_MRCV.js", null);
            float tileScaleFactor = 1.0f;
            DisplayMetrics dm2 = getResources().getDisplayMetrics();
            if (dm2.densityDpi > 300) {
                tileScaleFactor = 2.0f;
            }
            m.setTileScaleFactor(tileScaleFactor);

            m.startLoading(getApplicationContext());
            cycleRoutesLayer = new TiledLayer(getApplicationContext(), getMapView(), m, "https://www.routing-portal.example/tiles/rrp1/", "png", true, "cylce_paths", true);
            super.getMapView().getLayers().add(cycleRoutesLayer);


            // A new MapConfiguration is created here rather than mutating m, so the official route
            // layer keeps the configuration it was built with.
            m = new MapConfiguration("https://www.routing-portal.example/tiles/mdvMapSettings_Over2_MRCV.js", null);
            tileScaleFactor = 1.0f;
            dm2 = getResources().getDisplayMetrics();
            if (dm2.densityDpi > 300) {
                tileScaleFactor = 2.0f;
            }
            m.setTileScaleFactor(tileScaleFactor);

            m.startLoading(getApplicationContext());
            stateCycleRoutesLayer = new TiledLayer(getApplicationContext(), getMapView(), m, "https://www.routing-portal.example/tiles/rrp2/", "png", true, "sate_cycle_paths", true);
            super.getMapView().getLayers().add(stateCycleRoutesLayer);

        }
    }

    /**
     * Rebuilds the POI categories from two parallel resource arrays: display names, and
     * colon-separated drawing classes. It then appends five fixed overlay categories. The values
     * array must have at least as many entries as the names array, because both are read at index
     * i.
     */
    @Override
    protected void initMapLayers() {
        TypedArray poiNames = getResources().obtainTypedArray(R.array.map_poi_selection_names);
        TypedArray poiValues = getResources().obtainTypedArray(R.array.map_poi_selection_values);

        // Clearing first makes a repeated call rebuild the list instead of appending duplicates.
        getPoiCategories().clear();

        for (int i = 0; i < poiNames.length(); i++) {
            POICategory poic = new POICategory();
            poic.setIndex(i);
            poic.setName(poiNames.getString(i));

            // Only the entry whose value is exactly "22:" starts visible; every other resource
            // category starts hidden.
            if (poiValues.getString(i).equals("22:")) {
                poic.setVisible(true);
            } else {
                poic.setVisible(false);
            }

            // split drops trailing empty strings, so "22:" yields the single class "22". An empty
            // middle piece, as in "1::2", still adds an empty class.
            String[] value = poiValues.getString(i).split(":");

            for (String val : value) {
                poic.getDrawingClasses().add(val);
            }

            getPoiCategories().add(poic);
        }

        // Both TypedArrays are released once read and must not be touched afterwards.
        poiNames.recycle();
        poiValues.recycle();

        {
            //call-a-bike
            POICategory poic = new POICategory();
            // Each appended category takes the current list size as its index, which keeps indices
            // contiguous. For example, with 20 resource entries (0 to 19), call-a-bike gets 20,
            // bed&bike 21, movelo 22, and so on.
            poic.setIndex(getPoiCategories().size());
            poic.setName(I18n.get("Map.CALL_A_BIKE"));
            poic.getDrawingClasses().add("CALL_A_BIKE");
            poic.setVisible(false);
            getPoiCategories().add(poic);
        }
        {
            //bed&bike
            POICategory poic = new POICategory();
            poic.setIndex(getPoiCategories().size());
            poic.setName(I18n.get("Map.BED_AND_BIKE"));
            poic.getDrawingClasses().add("BED_AND_BIKE");
            poic.setVisible(false);
            getPoiCategories().add(poic);
        }
        {
            //movelo
            POICategory poic = new POICategory();
            poic.setIndex(getPoiCategories().size());
            poic.setName(I18n.get("Map.MOVELO"));
            poic.getDrawingClasses().add("MOVELO");
            poic.setVisible(false);
            getPoiCategories().add(poic);
        }
        {
            //cycle routes
            POICategory poic = new POICategory();
            poic.setIndex(getPoiCategories().size());
            poic.setName(I18n.get("Map.OFFICAL_CYCLE_ROUTES"));
            poic.getDrawingClasses().add("OFFICAL_CYCLE_ROUTES");
            poic.setVisible(false);
            getPoiCategories().add(poic);
        }

        {
            //state wide cycle routes
            POICategory poic = new POICategory();
            poic.setIndex(getPoiCategories().size());
            poic.setName(I18n.get("Map.STATE_CYCLE_ROUTES"));
            poic.getDrawingClasses().add("STATE_CYCLE_ROUTES");
            // The state route category is the only appended one that starts visible.
            poic.setVisible(true);

            getPoiCategories().add(poic);
        }
    }

    /**
     * Stores one description builder in itTripIndiv and shares it between the CycleOnly and
     * CycleOnPT categories. Each category fetches its EfaConfig by the same string as its tag, so
     * the tags must match the keys that NVBWCyclePlannerConfig puts.
     */
    @Override
    protected ArrayList<TripCategoryMetaData> initTripCategories() {
        ArrayList<TripCategoryMetaData> categories = new ArrayList<TripCategoryMetaData>();
        itTripIndiv = new TripView.TripViewIndivilualizationBuilder() {
            @Override
            public Map<String, String> getIndividualizationAttributes() {
                // No individualization attributes are supplied.
                return null;
            }

            @Override
            public void setTripDescription(View trip_view) {
                // Views of neither type are left unchanged.
                if(trip_view instanceof ITTripView) {
                    ITTripView tv = (ITTripView)trip_view;
                    Trip t = tv.getTrip();
                    ElevationData ed = t.getElevationData();
                    // Both totals at -1 count as missing elevation. If only one is -1, the object
                    // is kept and that side prints as 0 below.
                    if ((ed == null)
                            || (ed.getTotalUpwardMeters() == -1 && ed.getTotalDownwardMeters() == -1)) {
                        //fall back to the elevation values in the trip's attributes
                        ed = new ElevationData();
                        ed.fillFromAttributes(t.getGenericAttributes());
                    }

                    String s = getString(R.string.it_trip_description_template);
                    int upwardMeters = (int)ed.getTotalUpwardMeters();
                    int downwardMeters = (int)ed.getTotalDownwardMeters();
                    // The regex replaces every ${upward} placeholder. The cast truncates, so 312.7
                    // m upward shows as 312.
                    s = s.replaceAll("\\$\\{upward\\}", upwardMeters != -1 ? "" + upwardMeters : "0");
                    s = s.replaceAll("\\$\\{downward\\}", downwardMeters != -1 ? "" + downwardMeters: "0");

                    // A length of 0.0 means the elevation data carries no length, so the trip's
                    // total length is used instead.
                    double meters = ed.getLength();
                    if (0.0 == meters) {
                        meters = t.getTotalLength();
                    }

                    //energy in kJ, converted to kcal
                    int kj = (int)((meters / 1000.0) * 105);
                    int kcal = (int)(kj / 4.184);
                    s = s.replaceAll("\\$\\{cal\\}", "" + kcal);
                    s = s.replaceAll("\\$\\{bars\\}", "" + kj / 216);

                    String co2 = "0";
                    // The CO2 value is inserted as stored. It is "0" when the attribute map is
                    // null or lacks the key.
                    if ((t.getGenericAttributes() != null) && t.getGenericAttributes().containsKey("TotalCO2Emission")) {
                        co2 = t.getGenericAttributes().get("TotalCO2Emission");
                    }
                    s = s.replaceAll("\\$\\{co2\\}", co2);
                    // Line breaks in the template become <br> tags before the text is handed to
                    // the view.
                    s = s.replace("\n", "<br>");

                    tv.setDescription(s);
                }
                else if(trip_view instanceof TripView) {
                    // For plain TripViews, elevation always comes from the trip attributes and
                    // only cal, bars and co2 are filled. The distance fallback uses getITDistance
                    // rather than getTotalLength.
                    TripView tv = (TripView)trip_view;

                    Trip t = tv.getTrip();
                    ElevationData ed = new ElevationData();
                    ed.fillFromAttributes(t.getGenericAttributes());

                    String s = getString(R.string.trip_description_template);

                    double meters = ed.getLength();
                    if (0.0 == meters) {
                        meters = t.getITDistance();
                    }
                    int kj = (int)((meters / 1000.0) * 105);
                    int kcal = (int)(kj / 4.184);
                    s = s.replaceAll("\\$\\{cal\\}", "" + kcal);
                    s = s.replaceAll("\\$\\{bars\\}", "" + kj / 216);

                    String co2 = "0";
                    if ((t.getGenericAttributes() != null) && t.getGenericAttributes().containsKey("TotalCO2Emission")) {
                        co2 = t.getGenericAttributes().get("TotalCO2Emission");
                    }
                    s = s.replaceAll("\\$\\{co2\\}", co2);
                    s = s.replace("\n", "<br>");

                    tv.setDescription(s);
                }
            }
        };
        {
            TripCategoryMetaData t = new TripCategoryMetaData();
            t.setTripViewIndivilualizationBuilder(itTripIndiv);
            t.setTag("CycleOnly");
            t.setITTripContainer(true);
            // 107 matches the mot_origin and mot_destination value in the CycleOnly request
            // parameters; the CycleOnPT category pairs 102 with its own parameters the same way.
            t.setUseViaSequence(true, 107);

            // add efa config to tripcategory
            t.setEfaConfig(AppConfig.getInstance().EfaConfigs.get("CycleOnly"));

            AppCompatCheckBox cb = new AppCompatCheckBox(this.getApplicationContext());
            cb.setButtonDrawable(R.drawable.checkbox_category_cycle_only_bw);
            t.setCheckBox(cb);

            t.setLabel(getString(R.string.route_type_cycle_only));
            // The preference is written only when absent, so a user's stored "false" survives
            // later starts.
            if (!ProfileManager.getInstance().hasAppPreference("Categories.CycleOnly")) {
                ProfileManager.getInstance().setAppPreference("Categories.CycleOnly", "true");//enable the category when no preference exists yet
            }

            categories.add(t);
        }
        {
            TripCategoryMetaData t = new TripCategoryMetaData();
            t.setTripViewIndivilualizationBuilder(itTripIndiv);
            t.setTag("CycleOnPT");
            t.setITTripContainer(false);
            t.setUseViaSequence(false, 102);

            // add efa config to tripcategory
            t.setEfaConfig(AppConfig.getInstance().EfaConfigs.get("CycleOnPT"));

            AppCompatCheckBox cb = new AppCompatCheckBox(this.getApplicationContext());
            cb.setButtonDrawable(R.drawable.checkbox_category_cycle_on_pt);
            t.setCheckBox(cb);

            t.setLabel(getString(R.string.route_type_cycle_on_pt));
            if (!ProfileManager.getInstance().hasAppPreference("Categories.CycleOnPT")) {
                ProfileManager.getInstance().setAppPreference("Categories.CycleOnPT", "true");//enable the category when no preference exists yet
            }

            categories.add(t);
        }
        return categories;
    }

    /**
     * AppConfig.init runs before super.onCreate, so everything super.onCreate does already sees
     * this deployment's config.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppConfig.init(new NVBWCyclePlannerConfig());
        super.onCreate(savedInstanceState);

        // The connection registers this activity as a listener on the bound service when it
        // connects and unregisters it when it disconnects.
        hermesConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // bound to the HERMES service, cast the IBinder and get the service instance
                HERMESService.LocalBinder binder = (HERMESService.LocalBinder) service;
                hermesService = (CycleHermesService) binder.getService();

                hermesService.setMainActivityClass(NVBWCyclePlanner.class, "HermesRouting");

                addHermesListener(hermesService);
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // The listener is removed while hermesService still holds the instance, because
                // the field is nulled right after.
                removeHermesListener(hermesService);
                hermesService = null;
                isHermesServiceRunning = false;
            }
        };

        // CycleOnPT is made the active request key on every create, after the base setup has run.
        ProfileManager.getInstance().setActiveEfaKey("CycleOnPT");
    }

    /**
     * Each toggle is a substring search on the joined class string, so the tokens must match those
     * added in initMapLayers. Every layer is flagged for repaint, and the base handler then runs
     * last with the same arguments.
     */
    @Override
    public void onContextMenuPoiDrawingClassesChanged(String poiDrawClasses, boolean showStops) {
        bicycleSharingLayer.setVisible(poiDrawClasses.contains("CALL_A_BIKE"));
        bicycleSharingLayer.setNeedsRepaint();

        cycleRoutesLayer.setVisible(poiDrawClasses.contains("OFFICAL_CYCLE_ROUTES"));
        cycleRoutesLayer.setNeedsRepaint();

        stateCycleRoutesLayer.setVisible(poiDrawClasses.contains("STATE_CYCLE_ROUTES"));
        stateCycleRoutesLayer.setNeedsRepaint();

        specialPOILayer.setVisibility(poiDrawClasses.contains("BED_AND_BIKE"), poiDrawClasses.contains("MOVELO"));
        specialPOILayer.setPoiDrawClasses(poiDrawClasses, showStops);

        super.onContextMenuPoiDrawingClassesChanged(poiDrawClasses, showStops);
    }

    @Override
    protected void requestElevationProfile(Trip t) {
        // The trip's tag, CycleOnly or CycleOnPT, selects the EfaConfig that is passed to the
        // elevation request.
        String casKey = t.getTag();
        AppConfig.EfaConfig efaConfig = AppConfig.getInstance().EfaConfigs.get(casKey);
        ElevationProfileBuilder.requestElevationProfile(t, efaConfig, new ElevationProfileBuilder.ElevationProfileListener() {
            @Override
            public void onElevationDataLoaded(ElevationData elevationData) {
                // The elevation data holds relative paths. Both bitmaps are built from a fixed
                // host prefix and loaded inside the callback, before anything is posted to the UI
                // thread.
                String elevationUrl = "http://www1.bike-portal.example" + elevationData.getElevationUrl();
                elevationData.setElevationImage(ImageHelper.loadBitmap(elevationUrl));
                elevationData.setElevationAxis(ImageHelper.loadBitmap("http://www1.bike-portal.example" + elevationData.getDdYAxisImage()));

                // The profile is stored under "SelectedTripElevationProfile" so that readers of
                // that key can reach it.
                GlobalDataManager.getInstance().saveGlobalValue("SelectedTripElevationProfile", elevationData);

                // The UI step runs only when the trip is waiting to be shown. The flag is cleared
                // inside the posted runnable, on the handler's thread.
                if(toShowTripOnMap) {
                    mainUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            toShowTripOnMap = false;

                            // The trip comes from the "ElevationRequestRunningTrip" global, not
                            // from the method parameter, so that value must already be stored when
                            // the request returns.
                            Trip t = (Trip)GlobalDataManager.getInstance().getGlobalValue("ElevationRequestRunningTrip");
                            showTripOnMap(t, null);
                        }
                    });
                }

            }

            @Override
            public void onElevationDataError(int resultCode) {
                if(toShowTripOnMap) {
                    mainUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            toShowTripOnMap = false;

                            Trip t = (Trip)GlobalDataManager.getInstance().getGlobalValue("ElevationRequestRunningTrip");
                            //fall back to the elevation values in the trip's attributes
                            ElevationData ed = new ElevationData();
                            // On error, the elevation is rebuilt from the trip's attributes and
                            // passed explicitly instead of null.
                            ed.fillFromAttributes(t.getGenericAttributes());
                            showTripOnMap(t, ed);
                        }
                    });
                }
            }
        }, this);
    }

    /**
     * Level updates are ignored.
     */
    @Override
    public void onAvailableLevelsUpdated(View view, ArrayList<Integer> arrayList) {
    }
}
