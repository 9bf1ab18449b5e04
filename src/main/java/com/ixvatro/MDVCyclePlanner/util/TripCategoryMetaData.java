/*
 * Gathers what one trip category needs to build a trip request and show its results in a
 * TripListContainerView. getPersistentTripParameters merges general preferences, this category's
 * own SharedPreferences (opened under the tag) and optionally every other category's into the
 * request parameter map, skipping blacklisted keys. The "carType" preference is instead copied
 * into the individualization attributes of the trip view builders of this category and its
 * sub-categories. This copy is made when a builder is set, when a sub-category is added, and when
 * a category preference changes. setTripContainer creates the TripHelper and a listener that tags
 * each trip, applies per-mot line names and fills the container.
 */
package com.ixvatro.MDVCyclePlanner.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.AppCompatCheckBox;

import com.ixvatro.MDVCyclePlanner.ui.TripListContainerView;
import com.ixvatro.MDVCyclePlanner.util.settings.AbstractTripCategorySettings;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dieses Objekt fasst alle Daten zusammen, die für die Erzeugung einer Trip-Anfrage sowie die Anzeige der Antwort in
 * einem bestimmten Container (TripListContainerView) benötigt werden.
 */

    public class TripCategoryMetaData implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Null until addSubCategory or setSubCategories is called; each sub-category is given this
     * category's categoryPrefs.
     */
    private List<TripSubcategoryMetaData> subCategories;

    /**
     * Set only by the two-argument constructor, so the no-argument constructor and a later setTag
     * leave it null; settings and sub-categories get the value current when they are passed in.
     */
    protected SharedPreferences categoryPrefs = null;
    protected SharedPreferences generalPrefs = null;

    private String tag;
    private String label;

    private AppConfig.EfaConfig efaConfig;
    private ArrayList<AbstractTripCategorySettings> tripCategorySettings = null;
    private TripListContainerView tripContainer;
    private TripHelper tripHelper;
    private boolean ignorePersistentParameters = false;
    private boolean isITTripContainer = false;
    private Context context;
    private TripView.TripViewIndivilualizationBuilder tripDescriptionBuilder = null;
    /**
     * Keys listed here are left out of both the general and the category part of
     * getPersistentTripParameters.
     */
    private final List<String> parameterKeyBlackList = new ArrayList<>();
    private AppCompatCheckBox checkBox;
    /**
     * A no-op default that ignores all trip events until setTripContainer installs a real
     * listener.
     */
    private TripHelper.TripListenerListener tripListener = new TripHelper.TripListenerListener() {
        @Override
        public void onNewTrip(Trip trip) {
        }
        @Override
        public void onTripError(int errorCode) {
        }
        @Override
        public void onTripRequestFinished(int errorCode) {
        }
    };
    /**
     * When true, getPersistentTripParameters also reads the preferences of every other category in
     * the global "TripCategories" list.
     */
    private boolean usePrefsOfAllOtherCategories = false;
    /**
     * Maps a mot number to the line name written onto partial trips of that mot in onNewTrip;
     * adding the same mot again replaces the name.
     */
    private final HashMap<Integer, String> customizedLineMotIcons = new HashMap<Integer, String>();
    private String homeRegionTag = "";
    /**
     * Passed inverted to setUseCompanionViaCalculationParameters in setTripContainer;
     * defaultViaMot is only stored for getDefaultViaMot.
     */
    private boolean useViaSequence = false;
    private int defaultViaMot = -1;

    public TripCategoryMetaData(){

    }

    public TripCategoryMetaData(Context context, String tag){
        this.context = context;
        this.tag = tag;

        // Without a context or tag no category preferences are opened, and the parameter map then
        // holds only general preferences, if any.
        if(this.context != null && tag != null) {
            categoryPrefs = this.context.getSharedPreferences(tag,
                    Context.MODE_PRIVATE);

            // Only categoryPrefs is registered here, so its changes call onSharedPreferenceChanged
            // and refresh the carType attributes.
            categoryPrefs.registerOnSharedPreferenceChangeListener(this);

        }
    }

    /**
     * Fügt die übergebenen ZeichenKetten der Sperrliste fuer die zu verwendenden Wegparameter
     * hinzu.
     *
     * @param keys
     */
    public void addBlackListParameterKeys(String ... keys){
        // A null array is ignored; duplicate keys are simply stored twice.
        if(keys != null)
            this.parameterKeyBlackList.addAll(Arrays.asList(keys));
    }
    /**
     * Setzt für Teilstrecken mit dem übergebenen Verkehrsmittel den angegebenen Liniennamen.
     *
     * @param mot
     * @param lineName
     */
    public void addNewMotCustomization(int mot, String lineName){
        this.customizedLineMotIcons.put(mot, lineName);
    }

    public void addSubCategory(TripSubcategoryMetaData subCategory){
        if(subCategories == null)
            subCategories = new ArrayList<>();
        // Shares the preferences before refreshing carType, so the new sub-category's builder also
        // gets the current value.
        subCategory.categoryPrefs = categoryPrefs;
        subCategories.add(subCategory);
        updateTripDescriptionBuilderAttributes();
    }

    public int getDefaultViaMot() {
        return defaultViaMot;
    }

    public AppConfig.EfaConfig getEfaConfig() {
        return efaConfig;
    }

    public SharedPreferences getGeneralPrefs() {
        return generalPrefs;
    }

    public String getHomeRegionTag(){
        return this.homeRegionTag;
    }

    public String getLabel(){
        return label;
    }

    public List<String> getParameterKeyBlackList() {
        return parameterKeyBlackList;
    }

    public HashMap<String, String> getPersistentTripParameters() {
        // Returns null when there are no general preferences and the category part does not apply.
        // General preferences go in first. The category part needs categoryPrefs and either
        // non-empty category settings or a TripSubcategoryMetaData instance, and its values
        // overwrite general values with the same key: e.g. general "a"="1" and category "a"="2"
        // give "a"="2". Every value is passed as its toString() text.
        HashMap<String, String> params = null;
        if (this.generalPrefs != null) {
            if(params == null)
                params = new HashMap<>();
            Map<String, Object> map = (Map<String, Object>) this.generalPrefs.getAll();
            for(String key : map.keySet()){
                String value = map.get(key).toString();

                if(!this.parameterKeyBlackList.contains(key)) {
                    params.put(key, value);

                }
            }
        }

        if(this.categoryPrefs != null && ((this.tripCategorySettings != null && this.tripCategorySettings.size() > 0) || this instanceof TripSubcategoryMetaData)) {
            if(params == null)
                params = new HashMap<>();

            // These fixed flags and the means entry are written before the preference values, so a
            // category preference with the same key replaces them.
            params.put("itOptionsActive", "1");
            params.put("ptOptionsActive", "1");
            params.put("imparedOptionsActive", "1");

            if(AppConfig.getInstance().Settings_UseIncludedMeans == true)
                params.put("includedMeans", "checkbox");
            else
                params.put("excludedMeans", "checkbox");

            Map<String, Object> map = new HashMap<>();
            // Requires the global value "TripCategories" to hold the category list. Other
            // categories are merged in list order, so a later one wins on a shared key, and this
            // category's own prefs, added afterwards, win over all of them.
            if(usePrefsOfAllOtherCategories){
                //add preferences of all other categories
                ArrayList<TripCategoryMetaData> categories = (ArrayList<TripCategoryMetaData>)GlobalDataManager.getInstance().getGlobalValue("TripCategories");
                for(TripCategoryMetaData cat : categories){
                    if(cat != this){
                        map.putAll(cat.categoryPrefs.getAll());
                    }
                }
            }

            //add preferences of this category (so it overrides other categories)
            map.putAll(this.categoryPrefs.getAll());


            for (String key : map.keySet()) {
                String value = map.get(key).toString();
                // A carType from category preferences is kept out of the request; it feeds the
                // trip view attributes instead.
                if (!key.equals("carType") && !parameterKeyBlackList.contains(key)) {
                    params.put(key, value);

                }
            }

        }

        return params;
    }

    public List<TripSubcategoryMetaData> getSubCategories() {
        return subCategories;
    }

    public String getTag() {
        return tag;
    }

    public AppCompatCheckBox getCheckBox() {
        return checkBox;
    }

    public ArrayList<AbstractTripCategorySettings> getTripCategorySettings() {
        return this.tripCategorySettings;
    }

    public TripListContainerView getTripContainer() {
        return this.tripContainer;
    }

    public TripHelper getTripHelper(){
        return this.tripHelper;
    }

    public TripHelper.TripListenerListener getTripListener() {
        return this.tripListener;
    }

    public TripView.TripViewIndivilualizationBuilder getTripViewIndivilualizationBuilder(){
        return this.tripDescriptionBuilder;
    }

    public boolean isIgnorePersistentParameters() {
        return ignorePersistentParameters;
    }

    public boolean isITTripContainer() {
        return isITTripContainer;
    }

    public boolean isUsePrefsOfAllOtherCategories() {
        return usePrefsOfAllOtherCategories;
    }

    public boolean isUseViaSequence() {
        return useViaSequence;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        updateTripDescriptionBuilderAttributes(sharedPreferences, key);
    }

    public void setEfaConfig(AppConfig.EfaConfig efaConfig) {
        this.efaConfig = efaConfig;
    }

    public void setGeneralPrefs(SharedPreferences generalPrefs) {
        this.generalPrefs = generalPrefs;
    }

    public void setHomeRegionTag(String homeRegionTag){
        this.homeRegionTag = homeRegionTag;
    }

    public void setIgnorePersistentParameters(boolean ignorePersistentParameters) {
        this.ignorePersistentParameters = ignorePersistentParameters;
    }

    public void setITTripContainer(boolean ITTripContainer) {
        isITTripContainer = ITTripContainer;
    }

    public void setLabel(String label){
        this.label = label;
    }

    public void setSubCategories(List<TripSubcategoryMetaData> subCategories) {
        // Unlike addSubCategory, this does not refresh the carType attributes.
        for(TripSubcategoryMetaData subCategory : subCategories)
            subCategory.categoryPrefs = categoryPrefs;
        this.subCategories = subCategories;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setCheckBox(AppCompatCheckBox checkBox) {
        this.checkBox = checkBox;
    }

    public void setTripCategorySettings(ArrayList<AbstractTripCategorySettings> tripCategorySettings) {
        // Each setting is bound to categoryPrefs as it is at the time of this call.
        for(AbstractTripCategorySettings setting : tripCategorySettings)
            setting.setCategoryPreferences(this.categoryPrefs);
        this.tripCategorySettings = tripCategorySettings;
    }

    public void setTripContainer(final TripListContainerView tripContainer){
        this.tripContainer = tripContainer;
        // A null container only clears the field; the existing tripHelper and tripListener stay as
        // they were.
        if(tripContainer != null) {
            this.tripListener = new TripHelper.TripListenerListener() {
                @Override
                public void onNewTrip(Trip trip) {
                    // Each trip is marked with this category's tag, and partial trips whose mot
                    // has a customized line name get it before the trip is added to the container.
                    trip.setTag(tag);
                    for (PartialTrip pt : trip.getPartialTrips()) {
                        if (customizedLineMotIcons.containsKey(pt.getMot()))
                            pt.setLineName(customizedLineMotIcons.get(pt.getMot()));
                    }
                    tripContainer.hidePleaseWait();
                    tripContainer.addTrip(trip, isITTripContainer);
                }

                @Override
                public void onTripError(int errorCode) {
                    tripContainer.hidePleaseWait();
                    // An empty container shows the localized no-trips header; otherwise the trips
                    // already shown stay and a plain "Error <code>" message is added.
                    if (tripContainer.isEmpty()) {
                        tripContainer.addMessage(I18n.get("Error_NoTrips.Header"));
                    } else {
                        tripContainer.addMessage("Error " + errorCode);
                    }
                }

                @Override
                public void onTripRequestFinished(int errorCode) {
                    tripContainer.hidePleaseWait();
                    // If the container is still empty when the request finishes, the no-trips
                    // header is shown.
                    if (tripContainer.isEmpty())
                        tripContainer.addMessage(I18n.get("Error_NoTrips.Header"));
                }
            };

            // efaConfig, ignorePersistentParameters and useViaSequence are read only here, so
            // setEfaConfig, setIgnorePersistentParameters and setUseViaSequence must be called
            // before this method to affect this TripHelper.
            tripHelper = new TripHelper(tripContainer.getContext(), efaConfig, tripListener);
            tripHelper.setIgnorePersistentParameters(ignorePersistentParameters);
            tripHelper.setUseCompanionViaCalculationParameters(!useViaSequence);
        }
    }

    /**
     * The TripHelper keeps the listener it was built with, so a listener set here after
     * setTripContainer does not reach it, and one set before is replaced when a non-null container
     * is set.
     */
    public void setTripListener(TripHelper.TripListenerListener tripListener) {
        this.tripListener = tripListener;
    }

    public void setTripViewIndivilualizationBuilder(TripView.TripViewIndivilualizationBuilder tripDescriptionBuilder) {
        // Setting a builder at once pushes the stored carType into its attributes.
        this.tripDescriptionBuilder = tripDescriptionBuilder;
        updateTripDescriptionBuilderAttributes();
    }

    public void setUsePrefsOfAllOtherCategories(boolean usePrefsOfAllOtherCategories) {
        this.usePrefsOfAllOtherCategories = usePrefsOfAllOtherCategories;
    }

    public void setUseViaSequence(boolean useViaSequence, int defaultViaMot){
        this.useViaSequence = useViaSequence;
        this.defaultViaMot = defaultViaMot;

    }


    /**
     * Walks every stored key, but only "carType" has any effect, so this copies the current
     * carType into all builders.
     */
    private void updateTripDescriptionBuilderAttributes(){
        if(categoryPrefs != null){
            Map<String, Object> map = (Map<String, Object>)this.categoryPrefs.getAll();
            for(String key : map.keySet()){
                updateTripDescriptionBuilderAttributes(categoryPrefs, key);
            }
        }
    }

    private void updateTripDescriptionBuilderAttributes(SharedPreferences sharedPreferences, String key){
        // The attribute maps are written only where the builder and its map exist; a removed
        // carType is written as null.
        if(key.equals("carType")){
            if(getTripViewIndivilualizationBuilder() != null && getTripViewIndivilualizationBuilder().getIndividualizationAttributes() != null)
                getTripViewIndivilualizationBuilder().getIndividualizationAttributes().put(key, sharedPreferences.getString(key, null));
            if(getSubCategories() != null){
                for(TripSubcategoryMetaData subCat : getSubCategories()){
                    if(subCat.getTripViewIndivilualizationBuilder() != null && subCat.getTripViewIndivilualizationBuilder().getIndividualizationAttributes() != null)
                        subCat.getTripViewIndivilualizationBuilder().getIndividualizationAttributes().put(key, sharedPreferences.getString(key, null));
                }
            }



        }
    }

}
